/*
 * Exercises the item form end to end on a fresh database. It covers adding, refusing, editing and
 * deleting items, the plan limit dialog, the price calculators, label printing, apotek batches,
 * refusals inside the variant and unit sheets, and the second form's Enter check. The helpers find
 * fields by label through their editable semantics, so checks read and write what a user sees.
 * Most checks wait for an on-screen message and then confirm the rows the save wrote.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.freshDatabase
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel
import snr.keikopos.setScreen
import snr.keikopos.util.handleBackKey

@OptIn(ExperimentalTestApi::class)
class BarangScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var db: KeikoDatabase

    /**
     * Matches only nodes that accept text input and carry the label, so a button or list entry
     * with the same words is not picked.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Scrolls first so fields further down can take input, and clears before typing so an earlier
     * value is replaced rather than appended to.
     */
    private fun type(label: String, text: String) = field(label).performScrollTo().apply { performTextClearance(); performTextInput(text) }

    /**
     * Reads the text inside the field rather than its label.
     */
    private fun value(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // Toasts queue behind one another, a few seconds each.
    private fun awaitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open() {
        // Fixes the window width before composing, so every test lays the screen out the same way.
        AppState.windowWidth = 1280.dp
        rule.setScreen { BarangScreen(onBack = {}) }
        rule.waitForIdle()
    }

    @Test
    fun addsRefusesEditsAndDeletesItems() {
        db = freshDatabase()
        db.execute("INSERT INTO jenis (id, kode, nama) VALUES ('J1', 'MK', 'Makanan')")
        open()

        // A generated kode: jenis + yyMM + running number.
        val now = LocalDate.now()
        // A month of 3 pads to 03, so the kode is MK, then the year's last two digits, then the
        // padded month, then 001 for the first item of that jenis.
        val kode = "MK" + now.year.toString().takeLast(2) + now.monthValue.toString().padStart(2, '0') + "001"
        awaitText("MK - Makanan")
        rule.onNodeWithContentDescription("Kode Otomatis").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(kode)).fetchSemanticsNodes().isNotEmpty() }
        type("Nama Barang", "indomie goreng")
        click("Simpan")
        awaitText("Barang berhasil disimpan: $kode")
        // The typed nama is saved with each word capitalised.
        assertEquals("Indomie Goreng", db.barangDao().selectByKode(kode)?.nama)
        assertEquals("MK", db.barangDao().selectByKode(kode)?.jenis)

        // A typed kode, with its price and opening stock at the Toko.
        type("Kode Barang", "BRG01")
        type("Nama Barang", "sabun mandi")
        type("Harga Jual", "5000")
        type("Stok Awal", "10")
        click("Simpan")
        awaitText("Barang berhasil disimpan: BRG01")
        assertEquals(5000.0, db.barangDao().selectByKode("BRG01")?.harga)
        // The Toko's lokasi kode is TK.
        assertEquals(10.0, db.stockDao().getStok("BRG01", "TK"), 0.0)

        // No nama: refused.
        type("Kode Barang", "BRG02")
        click("Simpan")
        awaitText("Kode dan Nama wajib diisi")
        assertNull(db.barangDao().selectByKode("BRG02"))

        // A kode another item holds: refused.
        type("Kode Barang", "BRG01")
        type("Nama Barang", "lain")
        click("Simpan")
        awaitText("Kode BRG01 sudah dipakai")
        // The refused save leaves the first item's nama unchanged.
        assertEquals("Sabun Mandi", db.barangDao().selectByKode("BRG01")?.nama)

        // Choosing it from the list edits it.
        rule.onNodeWithText("BRG01 - Sabun Mandi").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hapus")).fetchSemanticsNodes().isNotEmpty() }
        type("Harga Jual", "6500")
        click("Simpan")
        // Saved, the form is reset to a new item.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hapus")).fetchSemanticsNodes().isEmpty() }
        assertEquals(6500.0, db.barangDao().selectByKode("BRG01")?.harga)
        // There are still two items, so the edit updated BRG01 rather than adding another.
        assertEquals(2L, db.barangDao().count())

        rule.onNodeWithText("BRG01 - Sabun Mandi").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hapus")).fetchSemanticsNodes().isNotEmpty() }
        click("Hapus")
        rule.waitUntil(10_000) { db.barangDao().selectByKode("BRG01") == null }
        awaitText("Barang dihapus")
    }

    @Test
    fun newItemPastTheFreePlanLimitOpensTheUpgradeDialog() {
        db = freshDatabase()
        // Exactly the FREE limit of 50, so the next new item would be the 51st.
        repeat(50) { db.barangDao().upsert(BarangModel(id = "S$it", kode = "S$it", nama = "Seed $it")) }
        open()
        type("Kode Barang", "NEW1")
        type("Nama Barang", "baru")
        click("Simpan")
        awaitText("Batas jumlah barang tercapai")
        rule.onNodeWithText("Batas Paket Tercapai").assertExists()
        assertNull(db.barangDao().selectByKode("NEW1"))
    }

    @Test
    fun calculatorsStartFromTheFormAndHandOnWholeRupiah() {
        db = freshDatabase()
        open()
        type("HPP", "4000")
        click("Kalkulator")
        field("Margin (%)").performTextInput("25")
        rule.onNodeWithText("Pakai").performClick()
        // HPP 4000 with a 25% margin gives 4000 × 1.25 = 5000, handed on with no decimals.
        assertEquals("5000", value("Harga Jual"))
        type("Harga Jual", "10000")
        click("PPN")
        rule.onNodeWithText("Pakai").performClick()
        // PPN adds 11% to the 10000 typed on the form, giving 11100; the calculator starts from
        // the form's current price, not from the earlier result.
        assertEquals("11100", value("Harga Jual"))
        type("Kode Barang", "B001")
        type("Nama Barang", "kopi")
        click("Simpan")
        awaitText("Barang berhasil disimpan")
        assertEquals(11100.0, db.barangDao().selectByKode("B001")?.harga)
    }

    @Test
    fun cetakLabelPrintsTheFormsItem() {
        db = freshDatabase()
        val device = File.createTempFile("label-printer", ".out").apply { deleteOnExit() }
        // Points label printing at a temporary file so the job text can be read back; the property
        // is cleared again after printing.
        System.setProperty("keikopos.printer", device.path)
        open()
        type("Kode Barang", "B001")
        type("Nama Barang", "kopi")
        type("Harga Jual", "12500")
        click("Cetak Label")
        rule.onNodeWithText("33 x 15 mm").performClick()
        rule.onNodeWithText("Cetak").performClick()
        awaitText("Label dicetak")
        System.clearProperty("keikopos.printer")
        val job = device.readText()
        // The job carries the chosen 33 × 15 mm size, the kode and the capitalised nama as quoted
        // strings, and the price formatted with a dot for thousands.
        assertTrue("SIZE 33 mm, 15 mm" in job && "\"B001\"" in job && "\"Kopi\"" in job && "Rp12.500" in job)
    }

    @Test
    fun apotekBatchStaysAtItsLokasiAndANewNumberStartsWithNoStock() {
        db = freshDatabase()
        db.execute("UPDATE perusahaan SET tipe_usaha = 'APOTEK'")
        db.barangDao().upsert(BarangModel(id = "O1", kode = "OBT1", nama = "Obat"))
        db.batchStockDao().upsert(BatchStockEntity("b1", "OBT1", "BT-1", "GD", "2027-01-31", 24.0, 24, 0.0, 1))
        open()
        val chosen = { rule.onNodeWithText("OBT1 - Obat").performClick(); awaitText("BT-1 / 2027-01-31") }
        // Choosing the item and saving it unchanged, twice over, must leave its only batch at GD
        // with 24. The batch must not be moved to the form's lokasi or added again.
        repeat(2) {
            chosen()
            click("Simpan")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hapus")).fetchSemanticsNodes().isEmpty() }
        }
        assertEquals(listOf("GD" to 24.0), db.batchStockDao().selectByBarang("OBT1").map { it.lokasi to it.stok })
        chosen()
        rule.onNodeWithContentDescription("Pilih Batch").performScrollTo().performClick()
        field("Cari / Scan Batch").performTextReplacement("BT-2")
        rule.onNodeWithText("Pilih").performClick()
        awaitText("BT-2 / ")
        // A batch number with no row starts with an empty stock field rather than the previous
        // batch's stock.
        assertEquals("", value("Stok Batch"))
        type("Stok Batch", "6")
        click("Simpan")
        rule.waitUntil(10_000) { db.batchStockDao().selectByBarang("OBT1").size == 2 }
        // The new batch is written at TK with the typed 6, next to the untouched BT-1 at GD.
        assertEquals(setOf(Triple("BT-1", "GD", 24.0), Triple("BT-2", "TK", 6.0)), db.batchStockDao().selectByBarang("OBT1").map { Triple(it.noBatch, it.lokasi, it.stok) }.toSet())
    }

    @Test
    fun sheetRefusalsShowOnceInRedInsideTheSheet() {
        db = freshDatabase()
        db.barangDao().upsert(BarangModel(id = "B1", kode = "B001", nama = "Kopi"))
        open()
        rule.onNodeWithText("B001 - Kopi").performClick()
        for ((sheet, refusal) in listOf("Varian" to "Kode barang, atribut 1 dan nilai 1 wajib diisi", "Unit" to "Kode barang dan barcode unit wajib diisi")) {
            click(sheet)
            rule.onNodeWithText("+ Tambah $sheet").performClick()
            rule.onNodeWithText("Simpan $sheet").performClick()
            awaitText(refusal)
            // Exactly one node, so the refusal is not also shown elsewhere on the screen.
            rule.onAllNodesWithText(refusal).assertCountEquals(1)
            // Compares the message's top-left pixel with the refusal colour, which shows that the
            // message is drawn in red inside the sheet.
            assertEquals(Color(0xFFC62828), rule.onNodeWithText(refusal).captureToImage().toPixelMap()[0, 0])
            // Runs on the UI thread because handleBackKey calls the sheet's handler directly; this
            // closes the sheet before the next one opens.
            rule.runOnUiThread { handleBackKey() }
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Simpan $sheet")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun secondFormChecksOnEnterAndLoadsNoDeletedBatch() {
        db = freshDatabase()
        // Composes the other BarangScreen form, passing explicit padding, sheet state, flag,
        // scope, snackbar host and an empty string.
        rule.setScreen { BarangScreen(PaddingValues(), rememberModalBottomSheetState(), remember { mutableStateOf(false) }, rememberCoroutineScope(), remember { SnackbarHostState() }, "") }
        // The second editable field is the one this test treats as nama.
        val nama = rule.onAllNodes(hasSetTextAction())[1]
        nama.performTextInput("kopi")
        nama.performTextClearance()
        nama.performKeyInput { pressKey(Key.Enter) }
        // Enter on an empty nama keeps the focus in that field and leaves it empty, so the form
        // neither moved on nor filled anything in.
        nama.assertIsFocused()
        assertEquals("", nama.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        db.batchStockDao().upsert(BatchStockEntity("b1", "OBT1", "BT-1", "TK", null, 5.0, 5, 0.0, 1))
        db.batchStockDao().upsert(BatchStockEntity("b2", "OBT1", "BT-2", "TK", null, 9.0, 9, 0.0, 2, isDeleted = 1))
        // Only BT-1 comes back, because the history items for OBT1 at TK leave out the deleted
        // BT-2 row.
        assertEquals(listOf("BT-1"), db.getItemHistoryBarangByHeader(db.findHeaderHistoryBarang("OBT1", "TK")!!.idHeaderHistoryBarang)?.map { it.noBatch })
    }
}
