package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.BarangModel
import snr.keikopos.models.LokasiModel

// Helpers for the barang screen: the focus actions, the digit-only input handlers
// for price and stock, and the location dropdown.

private fun requestFocusSatuan(focusSatuan: FocusRequester) { focusSatuan.requestFocus() }

private fun requestFocusStok(focusStok: FocusRequester) { focusStok.requestFocus() }

private fun barangStokChanged(barangState: MutableState<BarangModel>, newValue: String) {
    // Every non-digit is dropped before parsing, so "1.5" becomes 15.0 and "1,200" becomes 1200.0.
    // Input with no digits leaves stok null.
    barangState.value = barangState.value.copy(stok = newValue.filter { it.isDigit() }.toDoubleOrNull())
}

private fun ignoreInput(value: String) = Unit

private fun barangDigitsChanged(barangState: MutableState<BarangModel>, newValue: String) {
    // Like stok, hargaBeli keeps digits only, and empty input sets it to null.
    barangState.value = barangState.value.copy(
        hargaBeli = newValue.filter { it.isDigit() }.toDoubleOrNull(),
    )
}

private fun additionalPriceAdded(
    customerType: CustomerTypeEntity,
    additionalPricesState: MutableState<Map<String, Double>>,
    newValue: String
) {
    // Input with no digits stores 0.0 instead of removing the entry. Adding the same customer type
    // name again replaces its earlier price.
    val harga = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    additionalPricesState.value = additionalPricesState.value + (customerType.nama to harga)
}

private fun toggleLokasiExpanded(lokasiExpandedState: MutableState<Boolean>, value: Boolean) {
    // The passed value is ignored, so each call flips whatever the current state is.
    lokasiExpandedState.value = !lokasiExpandedState.value
}

private fun requestFocusDisc(focusDisc: FocusRequester) { focusDisc.requestFocus() }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.LokasiDropdown(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpandedState: MutableState<Boolean>
) {
    // Falls back to the "Pilih Lokasi" prompt when the stored kode matches no loaded lokasi,
    // including before the list loads.
    val selectedName = listLokasiState.value
        .find { it.kode == lokasiState.value }
        ?.nama ?: "Pilih Lokasi"

    // The field is read-only, so the location only changes through the menu items below.
    CommonCompactOutlinedInput(
        value = selectedName,
        onValueChange = {},
        label = "Lokasi Stock",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpandedState.value)
        }
    )

    ExposedDropdownMenu(
        expanded = lokasiExpandedState.value,
        onDismissRequest = { lokasiExpandedState.value = false }
    ) {
        listLokasiState.value.forEach { lokasiItem ->
            DropdownMenuItem(
                text = { Text(lokasiItem.nama ?: "") },
                onClick = {
                    lokasiState.value = lokasiItem.kode
                    lokasiExpandedState.value = false
                }
            )
        }
    }
}
