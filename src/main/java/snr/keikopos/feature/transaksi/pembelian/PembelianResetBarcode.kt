/*
 * Suspending entry point that hands the view model to the post-save barcode reset.
 */
package snr.keikopos.feature.transaksi.pembelian

/**
 * Delegates straight to resetBarcodeAfterSave.
 */
internal suspend fun resetBarcodeEffect(
    viewModel: PembelianViewModel
) {
    resetBarcodeAfterSave(viewModel)
}
