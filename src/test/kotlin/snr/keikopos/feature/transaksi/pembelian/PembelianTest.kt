/*
 * Tests the purchase screen end to end. It covers refusing an empty save, exporting a textile
 * import template, filling it in and importing it twice, rejecting a file of the wrong shape,
 * saving into stock and per-unit rows, and printing barcode labels. The system properties
 * keikopos.export.dir and keikopos.printer point the export folder and the printer output at
 * temporary paths, so the test can read back what was written. The second test calls
 * printBarcodeLabels directly and uses the snackbar as its sign of completion.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.stockTransaksiDao
import snr.keikopos.freshDatabase
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.setScreen
import snr.keikopos.shared.repository.RepositorySwitcher

class PembelianTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Seeds one item, KTN01, with hpp 20000 and selling price 30000, and the supplier SUP01 named
     * PT Sinar Tekstil.
     */
    private fun seed() = freshDatabase().apply {
        barangDao().upsert(BarangModel(id = "B1", kode = "KTN01", nama = "Kain Katun", harga = 30000.0, hpp = 20000.0))
        execute("INSERT INTO supplier (id, kode, nama) VALUES (?, ?, ?)", "S1", "SUP01", "PT Sinar Tekstil")
    }

    private fun shows(text: String) = rule.waitUntil(3000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the import dialog, types the path into its only text-input node and presses Buka.
     */
    private fun importFile(path: String) {
        rule.onNodeWithText("Import Textile").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(path)
        rule.onNodeWithText("Buka").performClick()
    }

    @Test
    fun textileImportTwiceThenSaveIntoStockUnitsAndLabels() {
        val db = seed()
        val dir = Files.createTempDirectory("export").toFile()
        System.setProperty("keikopos.export.dir", dir.path)
        val printerFile = File.createTempFile("printer", ".out").apply { deleteOnExit() }
        System.setProperty("keikopos.printer", printerFile.path)
        rule.setScreen { PembelianScreen(onBack = {}) }
        // Reads from the same DAO the number a new form should show. The screen must display it
        // before any save.
        val first = db.stockTransaksiDao().nextNo("beli", "BL")
        shows(first)

        rule.onNodeWithText("Simpan").performClick()
        shows("Belum ada barang untuk disimpan")

        rule.onNodeWithText("Export Template").performClick()
        shows("Template disimpan ke:")
        val template = File(dir, "template_import_textile.csv")
        val values = mapOf("supplier" to "sinar tekstil", "no do" to "DO-77", "kode barang" to "KTN01",
            "nama barang" to "Kain Katun", "kode produksi" to "KP-1", "harga" to "21000", "diskon" to "0")
        // Each template line is a key followed by a comma, and the matching value is appended to
        // it. Three roll rows follow: R001 and the unnamed Sisa row have no price, while R002
        // carries 22000. The quantities total 10 + 12 + 3 = 25 per import.
        template.writeText(template.readLines().joinToString("\n") { it + (values[it.removeSuffix(",")] ?: "") } +
            "\nR001,Roll A,10,\nR002,Roll B,12,22000\n,Sisa,3,\n")

        importFile(template.path)
        shows("Preview Import Textile")
        rule.onNodeWithText("Terapkan").performClick()
        shows("Supplier: PT Sinar Tekstil · No SJ: DO-77")
        // 25 is 10 + 12 + 3 from the three rows, priced at the header harga of 21000. Rp 21.000
        // uses a dot as the grouping separator.
        shows("KTN01 · Qty 25 × Rp 21.000")
        // Importing the same file again adds to the form rather than replacing it: the quantity
        // doubles to 50 and the R00 rows appear twice.
        importFile(template.path)
        rule.onNodeWithText("Terapkan").performClick()
        shows("KTN01 · Qty 50 × Rp 21.000")
        assertEquals(4, rule.onAllNodesWithText("R00", substring = true).fetchSemanticsNodes().size)

        // A CSV without the template's fields must be refused with a parse error. The earlier
        // lines stay, since the save below still stores 50.
        importFile(File.createTempFile("bukan", ".csv").apply { writeText("nama,harga\nKain,1000\n") }.path)
        shows("Gagal parsing file textile")

        rule.onNodeWithText("Simpan").performClick()
        shows("Transaksi berhasil!")
        // The lower-case partial name sinar tekstil in the header resolved to SUP01, and the
        // purchase is stored at location GD.
        assertEquals(listOf("SUP01|DO-77|GD"), db.query("SELECT kd_supp || '|' || no_sj || '|' || lokasi FROM beli WHERE no_trx = ?", first) { it.getString(1) })
        assertEquals(50.0, db.stockDao().getStok("KTN01", "GD"), 0.0)
        // R001 and R002 from each import give four units, with hpp 21000 where the row had no
        // price and 22000 for R002. The Sisa row, which has no code, adds no unit.
        assertEquals(listOf(21000.0, 22000.0, 21000.0, 22000.0), db.query("SELECT hpp FROM barang_unit ORDER BY created_at, barcode") { it.getDouble(1) })
        // After a save the form moves to the next number, formed by replacing the first number's
        // last three characters with 002, and the lines are cleared.
        shows(first.dropLast(3) + "002")
        assertEquals(0, rule.onAllNodesWithText("Roll A").fetchSemanticsNodes().size)

        rule.onNodeWithText("CETAK").performClick()
        rule.onNodeWithText("Cetak").performClick()
        shows("Label barcode dikirim ke printer")
        // The printer output is read back from the file. It must contain a BARCODE command and the
        // item code.
        assertTrue("BARCODE" in printerFile.readText() && "KTN01" in printerFile.readText())
    }

    @Test
    fun labelsSkipLinesWithoutKode() = runBlocking {
        seed()
        val printerFile = File.createTempFile("printer", ".out").apply { deleteOnExit() }
        System.setProperty("keikopos.printer", printerFile.path)
        val snackbar = SnackbarHostState()
        val job = launch {
            printBarcodeLabels(listOf(BeliDetailModel(kodeBarang = "KTN01", namaBarang = "Kain Katun"),
                BeliDetailModel(namaBarang = "Tanpa Kode")), true, LabelSize.MEDIUM, snackbar, RepositorySwitcher())
        }
        withTimeout(5000) { while (snackbar.currentSnackbarData == null) yield() }
        job.cancel()
        val out = printerFile.readText()
        // Only the line that has a kode is printed, so there is one PRINT 1,1 command. 30.000 is
        // the seeded harga in dot-grouped form.
        assertEquals(1, Regex("PRINT 1,1").findAll(out).count())
        assertTrue("KTN01" in out && "30.000" in out && "Tanpa Kode" !in out)
    }
}
