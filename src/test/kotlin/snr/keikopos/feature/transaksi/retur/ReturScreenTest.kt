/*
 * Tests the cart behaviour of the purchase-return and sales-return screens. It covers adding items
 * by code with Enter, changing quantities, unknown codes, choosing a batch, and removing lines by
 * icon and by the Delete key. For sales returns it also covers the Ctrl+B batch shortcut with a
 * batch number typed by hand. Both tests seed Apel A1 with one batch BT-001 at TK, and Beras B1
 * without batches.
 */
package snr.keikopos.feature.transaksi.retur

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.transaksi.returbeli.ReturBeliScreen
import snr.keikopos.feature.transaksi.returjual.ReturJualScreen
import snr.keikopos.freshDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.setScreen

@OptIn(ExperimentalTestApi::class)
class ReturScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private fun seed() = freshDatabase().apply {
        barangDao().upsert(BarangModel(id = "A1", kode = "A1", nama = "Apel", harga = 1500.0, hpp = 1000.0))
        barangDao().upsert(BarangModel(id = "B1", kode = "B1", nama = "Beras", harga = 700.0, hpp = 500.0))
        batchStockDao().upsert(BatchStockEntity("b1", "A1", "BT-001", "TK", "2027-01-31", 3.0, 10, 1000.0, 1))
    }

    /**
     * Types each code into the scan field and presses Enter, one scan per code.
     */
    private fun add(vararg kode: String) = kode.forEach {
        rule.onNodeWithText("Kode / Barcode").performTextInput(it)
        rule.onNodeWithText("Kode / Barcode").performKeyInput { pressKey(Key.Enter) }
    }

    /**
     * Expects the batch dialog to be open with A1's single batch. It picks that batch and
     * confirms, after which BT-001 must show on the cart line.
     */
    private fun chooseBatch() {
        rule.onNodeWithText("1 batch tersedia").assertExists()
        rule.onNodeWithText("BT-001").performClick()
        rule.onNodeWithText("Pilih").performClick()
        rule.onNodeWithText("BT-001").assertExists()
    }

    @Test
    fun returBeliCart() {
        seed()
        rule.setScreen { ReturBeliScreen(onBack = {}) }
        // Three scans of A1 merge into one line of qty 3, and ZZ is unknown, so a not-found
        // message must appear. Sub total 3.000 is 3 × hpp 1000 on this purchase-return screen.
        add("A1", "A1", "A1", "ZZ", "B1")
        rule.waitUntil(3000) { rule.onAllNodesWithText("Barang ZZ tidak ditemukan").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("A1 · Qty 3 · Sub total 3.000").assertExists()
        // The first '-' lowers Apel to 2. The next '-' belongs to Beras at qty 1, and pressing it
        // removes that line rather than leaving a zero quantity.
        rule.onAllNodesWithText("-")[0].performClick()
        rule.onAllNodesWithText("-")[1].performClick()
        rule.onNodeWithText("A1 · Qty 2 · Sub total 2.000").assertExists()
        rule.onNodeWithText("Beras").assertDoesNotExist()
        // With one '-' left, its first sibling is the control that opens the batch dialog for
        // Apel.
        rule.onNodeWithText("-").onSiblings()[0].performClick()
        chooseBatch()
        add("B1")
        // The first Hapus item icon removes the Apel line.
        rule.onAllNodesWithContentDescription("Hapus item")[0].performClick()
        rule.onNodeWithText("Apel").assertDoesNotExist()
        rule.onNodeWithText("Beras").performClick()
        // Pressing Delete on a focused line also removes it.
        rule.onNodeWithText("Beras").performKeyInput { pressKey(Key.Delete) }
        rule.onNodeWithText("Beras").assertDoesNotExist()
    }

    @Test
    fun returJualCart() {
        seed()
        rule.setScreen { ReturJualScreen(onBack = {}) }
        add("A1", "A1", "B1")
        // On the sales-return screen two A1 scans total 3.000, which is 2 × harga 1500 rather than
        // the hpp.
        rule.onNodeWithText("A1 · Qty 2 · Sub total 3.000").assertExists()
        rule.onAllNodesWithContentDescription("Set Batch Code")[0].performClick()
        chooseBatch()
        rule.onNodeWithText("Beras").performClick()
        // Ctrl+B on the focused Beras line opens the batch dialog. Beras has no batches, so the
        // typed number BX-9, confirmed with Enter, is attached as typed.
        rule.onNodeWithText("Beras").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.B) } }
        rule.onNodeWithText("Cari / Scan Batch").performTextInput("BX-9")
        rule.onNodeWithText("Cari / Scan Batch").performKeyInput { pressKey(Key.Enter) }
        rule.onNodeWithText("Beras").assert(hasText("BX-9"))
        rule.onAllNodesWithContentDescription("Hapus")[0].performClick()
        rule.onNodeWithText("Apel").assertDoesNotExist()
        rule.onNodeWithText("Beras").performClick()
        rule.onNodeWithText("Beras").performKeyInput { pressKey(Key.Delete) }
        rule.onNodeWithText("Beras").assertDoesNotExist()
    }
}
