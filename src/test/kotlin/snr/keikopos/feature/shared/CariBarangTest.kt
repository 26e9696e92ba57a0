/*
 * Tests the CariBarang product picker: paging, searching by term, stock per location and per
 * batch, picking with the keyboard, closing, and a search action fired before the debounce has
 * applied the edited text. Each test seeds barang rows through the DAOs on a fresh database. The
 * picked v_BarangModel and the close callback are captured in local variables.
 */
package snr.keikopos.feature.shared

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.freshDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.setScreen

@OptIn(ExperimentalTestApi::class)
class CariBarangTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Waits up to 3,000 ms for a node with exactly this text.
     */
    private fun shows(text: String) = rule.waitUntil(3000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun searchWithTermPagesAndPicksByArrowKeys() {
        val db = freshDatabase()
        (1..25).forEach { n ->
            val kode = "K%02d".format(n)
            db.barangDao().upsert(BarangModel(id = kode, kode = kode, nama = "Kopi %02d".format(n), harga = 5000.0))
        }
        (1..16).forEach { n -> db.barangDao().upsert(BarangModel(id = "T$n", kode = "T$n", nama = "Teh $n")) }
        // K01 holds 5 at TK and 2 at GD, so its row shows the total Σ7 and each location's stock.
        // Its batch BT-1 at TK lists 5.
        db.stockDao().addStok("K01", "TK", 5.0)
        db.stockDao().addStok("K01", "GD", 2.0)
        db.batchStockDao().upsert(BatchStockEntity("b1", "K01", "BT-1", "TK", "2027-01-31", 5.0, 5, 100.0, 1))
        var picked: v_BarangModel? = null
        var closed = false
        rule.setScreen { CariBarang(currentLokasi = "TK", onClose = { closed = true }) { picked = it } }

        shows("Page 1 of 3")
        rule.onNodeWithText("Cari barang").performTextInput("kopi")
        shows("Page 1 of 2")
        listOf("Kopi 01", "Σ7", "GD:2", "TK:5", "BT-1 @TK: 5").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("Next").performClick()
        shows("Page 2 of 2")
        rule.onNodeWithText("Kopi 25").assertExists()
        rule.onNodeWithText("Kopi 01").assertDoesNotExist()

        // The field is clicked first so it has focus. On page 2, two Down presses and Enter must
        // then pick K22.
        rule.onNodeWithText("Cari barang").performClick()
        rule.onNodeWithText("Cari barang").performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        assertEquals("K22", picked?.kode)
        // Escape must call onClose.
        rule.onNodeWithText("Cari barang").performKeyInput { pressKey(Key.Escape) }
        assertTrue(closed)
    }

    @Test
    fun searchActionOnEditedTextDropsTheOldSelection() {
        val db = freshDatabase()
        listOf("K1" to "Kopi Susu", "T1" to "Teh Manis", "T2" to "Teh Tawar").forEach { (kode, nama) ->
            db.barangDao().upsert(BarangModel(id = kode, kode = kode, nama = nama))
        }
        var picked: v_BarangModel? = null
        rule.setScreen { CariBarang { picked = it } }
        val field = rule.onNodeWithText("Cari barang")
        field.performTextInput("kopi")
        // Waits until Teh Manis drops out of the list, meaning the kopi results have been applied,
        // before Down selects Kopi Susu.
        rule.waitUntil(3000) { rule.onAllNodesWithText("Teh Manis").fetchSemanticsNodes().isEmpty() }
        field.performKeyInput { pressKey(Key.DirectionDown) }

        // Search is pressed before the debounce has taken the edited text.
        rule.mainClock.autoAdvance = false
        // With the clock frozen, the debounce cannot fire between this replacement and the IME
        // action.
        field.performTextReplacement("teh")
        field.performImeAction()
        rule.mainClock.autoAdvance = true
        shows("Teh Manis")
        // A second search action on the refreshed teh list must pick nothing. The edit has to
        // clear the earlier Kopi Susu selection, so picked stays null.
        field.performImeAction()
        assertNull(picked)
    }
}
