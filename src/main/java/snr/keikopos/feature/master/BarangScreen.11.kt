package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.BarangModel
import snr.keikopos.models.SupplierModel

private fun onSupplierSearchChange(
    supplierSearchValue: MutableState<TextFieldValue>,
    supplierList: MutableState<List<SupplierModel>>,
    barang: MutableState<BarangModel>,
    newValue: TextFieldValue
) {
    supplierSearchValue.value = newValue
    // Link the supplier only when the typed text matches a supplier name exactly
    val match = supplierList.value.firstOrNull { it.nama == newValue.text }
    // With no match the previous kodeSupplier is kept, so editing the text away from a supplier
    // name does not unlink it.
    match?.let {
        val b = barang.value
        // Assigning a new copy instead of mutating b is what lets observers of the state see the
        // change.
        barang.value = b.copy(kodeSupplier = it.kode)
    }
}

/**
 * The flag is stored as 1 for true and 0 for false.
 */
private fun onFirstFlagChange(barang: MutableState<BarangModel>, it: Boolean) {
    val b = barang.value
    barang.value = b.copy(status = if (it) 1 else 0)
}

private fun onSecondFlagChange(barang: MutableState<BarangModel>, it: Boolean) {
    val b = barang.value
    barang.value = b.copy(lacak = if (it) 1 else 0)
}

private fun onThirdFlagChange(barang: MutableState<BarangModel>, it: Boolean) {
    val b = barang.value
    barang.value = b.copy(grosir = if (it) 1 else 0)
}

@Composable
private fun SnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    CustomToastSnackbar(data, toastLevel.value)
}
