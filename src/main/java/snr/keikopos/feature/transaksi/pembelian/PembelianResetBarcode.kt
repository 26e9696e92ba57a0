package snr.keikopos.feature.transaksi.pembelian

/**
 * Delegates straight to resetBarcodeAfterSave and suspends until that call returns.
 */
internal suspend fun resetBarcodeEffect(
    viewModel: PembelianViewModel
) {
    resetBarcodeAfterSave(viewModel)
}
