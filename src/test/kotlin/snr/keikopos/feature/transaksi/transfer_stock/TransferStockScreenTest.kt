/*
 * Tests moving stock between locations. Before every test, setUp builds a fresh database, gives
 * Apel and Beras 10 each at TK and opens the transfer screen, so each test starts with both items
 * in stock and an empty form. The tests cover a two-line transfer from TK to GD with its history
 * entry, and the refusals for an empty form and for the same source and destination.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.freshDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.setScreen

@OptIn(ExperimentalTestApi::class)
class TransferStockScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Assigned in setUp, which runs before each test.
     */
    private lateinit var db: KeikoDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
        listOf("A1" to "Apel", "B1" to "Beras").forEach { (kode, nama) ->
            db.barangDao().upsert(BarangModel(id = kode, kode = kode, nama = nama))
            db.stockDao().addStok(kode, "TK", 10.0)
        }
        rule.setScreen { TransferStockScreen(onBack = {}) }
    }

    private fun shows(text: String) = rule.waitUntil(3000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun add(kode: String) {
        rule.onNodeWithText("Kode / Barcode").performTextInput(kode)
        rule.onNodeWithText("Kode / Barcode").performKeyInput { pressKey(Key.Enter) }
    }

    private fun stok(kode: String, lokasi: String) = db.stockDao().getStok(kode, lokasi)

    @Test
    fun transferOfTwoItemsFromTokoToGudangThenHistory() {
        add("A1")
        add("B1")
        // The Qty fields follow scan order, so A1 moves 3 and B1 moves 4.
        rule.onAllNodesWithText("Qty")[0].performTextReplacement("3")
        rule.onAllNodesWithText("Qty")[1].performTextReplacement("4")
        rule.onNodeWithText("Simpan Transfer").performClick()
        shows("disimpan")
        // The source loses and the destination gains the same amount: A1 ends at 10 − 3 = 7 at TK
        // and 3 at GD, and B1 at 10 − 4 = 6 and 4. The default route is TK to GD.
        assertEquals(listOf(7.0, 3.0, 6.0, 4.0), listOf(stok("A1", "TK"), stok("A1", "GD"), stok("B1", "TK"), stok("B1", "GD")))

        rule.onNodeWithText("TK → GD · 2 barang", substring = true).assertExists()
        // Line details stay hidden in the history entry until Detail is pressed.
        rule.onNodeWithText("Apel (A1): 3").assertDoesNotExist()
        rule.onNodeWithContentDescription("Detail").performClick()
        rule.onNodeWithText("Apel (A1): 3").assertExists()
        rule.onNodeWithText("Beras (B1): 4").assertExists()
    }

    @Test
    fun saveRefusedWithNoLinesOrSameLokasi() {
        rule.onNodeWithText("Simpan Transfer").performClick()
        shows("Belum ada barang untuk ditransfer")
        add("A1")
        // Choosing TK - Toko for the second selector makes the destination equal to the source,
        // TK.
        rule.onAllNodesWithText("TK - Toko")[1].performClick()
        rule.onNodeWithText("Simpan Transfer").performClick()
        shows("Lokasi asal dan tujuan tidak boleh sama")
        // Neither refusal writes a transfer or changes A1's stock at TK.
        assertEquals(listOf(0), db.query("SELECT COUNT(*) FROM transfer_stock") { it.getInt(1) })
        assertEquals(10.0, stok("A1", "TK"), 0.0)
    }
}
