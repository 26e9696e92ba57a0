/*
 * Tests BatchDialog in both of its modes within one composition. In purchase mode a new batch
 * number and expiry are typed in; in the other mode the existing batches of item A1 are listed,
 * filtered and chosen. The pembelian flag is mutable state wrapped in key, so flipping it discards
 * the dialog's remembered input and rebuilds the dialog. Each choice is captured as a (batch
 * number, expiry) pair.
 */
package snr.keikopos.feature.transaksi.batch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.freshDatabase
import snr.keikopos.setScreen

@OptIn(ExperimentalTestApi::class)
class BatchDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun newBatchForPurchaseThenExistingBatchFound() {
        val db = freshDatabase()
        // BT-001 has 3 left of 10 and BT-002 has 8 left of 12. The later assertion requires
        // exactly one card to carry Hampir Habis.
        db.batchStockDao().upsert(BatchStockEntity("b1", "A1", "BT-001", "TK", "2027-01-31", 3.0, 10, 100.0, 1))
        db.batchStockDao().upsert(BatchStockEntity("b2", "A1", "BT-002", "TK", "2027-06-30", 8.0, 12, 100.0, 2))
        val batches = db.batchStockDao().selectByBarang("A1")
        var chosen: Pair<String, String?>? = null
        var pembelian by mutableStateOf(true)
        rule.setScreen {
            // key(pembelian) forces a fresh dialog instance whenever the mode changes.
            key(pembelian) {
                BatchDialog(true, pembelian, "", "", batches, onSelect = { no, tgl -> chosen = no to tgl }, onDismiss = {})
            }
        }

        rule.onNodeWithText("No Batch").performTextInput("BT-900")
        rule.onNodeWithText("No Batch").performKeyInput { pressKey(Key.Enter) }
        // The expiry 2028-02-29 is a valid leap day and must come back unchanged in the chosen
        // pair.
        rule.onNodeWithText("Expired (yyyy-MM-dd)").performTextInput("2028-02-29")
        rule.onNodeWithText("Expired (yyyy-MM-dd)").performKeyInput { pressKey(Key.Enter) }
        assertEquals("BT-900" to "2028-02-29", chosen)

        pembelian = false
        rule.onNodeWithText("2 batch tersedia").assertExists()
        rule.onNodeWithText("Sisa: 3/10").assertExists()
        rule.onNodeWithText("Sisa: 8/12").assertExists()
        rule.onNodeWithText("Hampir Habis").assertExists()
        // The colour of BT-002's card, right of its text: plain, or highlighted when chosen.
        fun cardColour() = rule.onNodeWithText("Sisa: 8/12").captureToImage().toPixelMap().let { it[it.width * 3 / 4, it.height / 2] }
        // Sampled before any search, while no batch is highlighted.
        val plain = cardColour()
        // 002 matches only BT-002. Enter with a single match chooses that batch.
        rule.onNodeWithText("Cari / Scan Batch").performTextInput("002")
        rule.onNodeWithText("1 batch tersedia").assertExists()
        rule.onNodeWithText("Cari / Scan Batch").performKeyInput { pressKey(Key.Enter) }
        assertEquals("BT-002" to "2027-06-30", chosen)
        // The exact number is the second batch, but the only one shown, and that card is highlighted.
        rule.onNodeWithText("Cari / Scan Batch").performTextReplacement("BT-002")
        // The highlighted card must differ from the colour sampled before the search.
        assertNotEquals(plain, cardColour())
    }
}
