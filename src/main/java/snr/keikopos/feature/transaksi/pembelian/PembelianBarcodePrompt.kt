/*
 * Asks the user, through a long snackbar, whether to print barcode labels after a successful
 * transaction. It opens the barcode dialog only if the print action is tapped.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun showBarcodePrompt(
    snackbarHostState: SnackbarHostState,
    showBarcodeDialog: MutableState<Boolean>
) {
    val result = snackbarHostState.showSnackbar(
        message = "Transaksi berhasil! Cetak barcode label?",
        actionLabel = "CETAK",
        withDismissAction = false,
        duration = SnackbarDuration.Long
    )
    // Dismissing the snackbar or letting it time out leaves the dialog flag as it was.
    if (result == SnackbarResult.ActionPerformed) {
        showBarcodeDialog.value = true
    }
}
