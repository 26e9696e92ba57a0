/*
 * Turns purchase detail rows into code, name and price triples, sends them to a new label printer,
 * then reports through a snackbar. Rows without a product code are dropped. A missing name falls
 * back to the code, and prices are looked up by code in the product repository.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher
import androidx.compose.material3.SnackbarHostState

internal suspend fun printBarcodeLabels(
    barcodeItems: List<BeliDetailModel>,
    showPrice: Boolean,
    labelSize: LabelSize,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher
) {
    val jobItems = barcodeItems.mapNotNull { item ->
        val kode = item.kodeBarang ?: return@mapNotNull null
        val nama = item.namaBarang ?: kode
        // Price lookup failures fall back to 0.0 so the label still prints
        val harga = try {
            rs.barangRepository.getBarangByKode(kode)?.harga ?: 0.0
        } catch (_: Exception) { 0.0 }
        Triple(kode, nama, harga)
    }
    // The snackbar still appears when no row had a code and nothing was printed.
    if (jobItems.isNotEmpty()) {
        val printer = BarcodeLabelPrinter()
        printer.printLabelsFromBarangList(jobItems, showPrice, labelSize = labelSize)
    }
    snackbarHostState.showSnackbar("Label barcode dikirim ke printer")
}
