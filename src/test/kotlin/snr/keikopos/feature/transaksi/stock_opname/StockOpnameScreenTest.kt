/*
 * Tests a stock count at location TK. It checks that an empty save is refused, that counted
 * quantities for three items are stored in stock and in the detail rows, and that deleting the
 * count restores the old stock while undeleting applies it again. After each step the stock is
 * read straight from the DAO through stokTk.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import snr.keikopos.freshDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.setScreen

@OptIn(ExperimentalTestApi::class)
class StockOpnameScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private fun shows(text: String) = rule.waitUntil(3000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opnameOfThreeItemsAtTokoThenDeleteAndUndelete() {
        val db = freshDatabase()
        listOf(Triple("A1", "Apel", 10.0), Triple("B1", "Beras", 5.0), Triple("C1", "Cabai", 7.0)).forEach { (kode, nama, stok) ->
            db.barangDao().upsert(BarangModel(id = kode, kode = kode, nama = nama, hpp = 1000.0))
            db.stockDao().addStok(kode, "TK", stok)
        }
        // Current TK stock for A1, B1 and C1, in that order, read again on each call.
        val stokTk = { listOf("A1", "B1", "C1").map { db.stockDao().getStok(it, "TK") } }
        rule.setScreen { StockOpnameScreen(onBack = {}) }

        rule.onNodeWithText("Simpan Opname").performClick()
        shows("Belum ada barang untuk di-opname")

        listOf("A1", "B1", "C1").forEach { kode ->
            rule.onNodeWithText("Kode / Barcode").performTextInput(kode)
            rule.onNodeWithText("Kode / Barcode").performKeyInput { pressKey(Key.Enter) }
        }
        rule.onNodeWithText("A1 · Sistem: 10").assertExists()
        // The Fisik fields follow scan order: A1 gets 8, B1 gets 9 and C1 gets 7.
        listOf("8", "9", "7").forEachIndexed { i, q -> rule.onAllNodesWithText("Fisik")[i].performTextInput(q) }
        // Selisih is fisik minus sistem, 9 − 5 = +4, shown with its sign.
        rule.onNodeWithText("B1 · Sistem: 5 · Selisih: +4").assertExists()
        rule.onNodeWithText("Simpan Opname").performClick()
        shows("disimpan")
        assertEquals(listOf(8.0, 9.0, 7.0), stokTk())
        // Each detail row keeps sistem, fisik, selisih and the item's hpp of 1000. For example, 10
        // → 8 gives −2, and 7 → 7 gives 0, a line that is still stored.
        assertEquals(
            listOf(listOf(10.0, 8.0, -2.0, 1000.0), listOf(5.0, 9.0, 4.0, 1000.0), listOf(7.0, 7.0, 0.0, 1000.0)),
            db.query("SELECT stok_sistem, stok_fisik, selisih, hpp FROM stock_opname_detail ORDER BY kode_barang") { rs -> (1..4).map { rs.getDouble(it) } }
        )
        shows("Apel: 10 → 8 (-2)")

        // Deleting sets is_deleted to 1 instead of removing the row, and puts the stock back to
        // its values before the count.
        rule.onNodeWithContentDescription("Hapus").performClick()
        shows("Dihapus")
        assertEquals(listOf(10.0, 5.0, 7.0), stokTk())
        assertEquals(listOf(1), db.query("SELECT is_deleted FROM stock_opname") { it.getInt(1) })

        // Undelete turns the icon back to Hapus and sets the stock to the counted values again.
        rule.onNodeWithContentDescription("Undelete").performClick()
        rule.onNodeWithContentDescription("Hapus").assertExists()
        assertEquals(listOf(8.0, 9.0, 7.0), stokTk())
    }
}
