package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createComposeRule
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.freshDatabase
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

class PembelianTest {
    @get:Rule val rule = createComposeRule()

    private fun seed() = freshDatabase().apply {
        barangDao().upsert(BarangModel(id = "B1", kode = "KTN01", nama = "Kain Katun", harga = 30000.0, hpp = 20000.0))
        execute("INSERT INTO supplier (id, kode, nama) VALUES (?, ?, ?)", "S1", "SUP01", "PT Sinar Tekstil")
    }

    @Test
    fun textileImportMergesIntoCartAndMakesUnitPerBarcode() {
        seed()
        System.setProperty("keikopos.export.dir", Files.createTempDirectory("export").toString())
        val vm = PembelianViewModel(SessionManager.current!!, CoroutineScope(Dispatchers.Unconfined))
        vm.exportTextileTemplate()
        val path = vm.state.toastMessage!!.removePrefix("Template disimpan ke: ")
        val values = mapOf("supplier" to "sinar tekstil", "no do" to "DO-77", "kode barang" to "KTN01",
            "nama barang" to "Kain Katun", "kode produksi" to "KP-1", "harga" to "21000", "diskon" to "0")
        File(path).writeText(File(path).readLines().joinToString("\n") { it + (values[it.removeSuffix(",")] ?: "") } +
            "\nR001,Roll A,10,\nR002,Roll B,12,22000\n,Sisa,3,\n")
        vm.state = vm.state.copy(cartItems = listOf(
            BeliDetailModel(kodeBarang = "KTN01", namaBarang = "Kain Katun", hpp = 20000.0, qty = 5.0, subTotal = 100000.0, subDiscount = 0.0)))

        vm.onTextileFilePicked(path)
        assertTrue(vm.state.showTextileImportPreview)
        vm.applyTextileImport()

        val s = vm.state
        assertEquals(1, s.cartItems.size)
        assertEquals(30.0, s.cartItems[0].qty!!, 0.0)
        assertEquals(600000.0, s.cartItems[0].subTotal!!, 0.0)
        assertEquals("SUP01" to "DO-77", s.beliHead.kdSupp to s.noSj)
        assertEquals(listOf("R001" to 21000.0, "R002" to 22000.0), s.cartUnits.getValue(0).map { it.barcode to it.hpp })
        assertEquals(ToastLevel.Info, s.toastLevel)

        val notTemplate = File.createTempFile("bukan", ".csv").apply { writeText("nama,harga\nKain,1000\n") }
        vm.onTextileFilePicked(notTemplate.path)
        assertEquals(ToastLevel.Danger, vm.state.toastLevel)
        assertTrue(vm.state.toastMessage!!.startsWith("Gagal parsing file textile"))
        assertFalse(vm.state.isParsingTextileFile)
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
        assertEquals(1, Regex("PRINT 1,1").findAll(out).count())
        assertTrue("KTN01" in out && "30.000" in out && "Tanpa Kode" !in out)
    }
}
