package snr.keikopos.feature.master

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.LokasiModel

// This file is an excerpt of the BarangScreen top-level functions. It holds the
// handlers and small composables for the stock, name, batch and location fields.
// Members used here but declared in other parts of the class:
//   private fun isLokasiExpanded(lokasiExpanded: MutableState<Boolean>): Boolean
//   private fun setLokasiExpanded(lokasiExpanded: MutableState<Boolean>, z: Boolean)
//   private fun listLokasi(listLokasi: MutableState<List<LokasiModel>>): List<LokasiModel>
//   fun barang(barang: MutableState<BarangModel>): BarangModel
//   fun setBarang(barang: MutableState<BarangModel>, model: BarangModel)
//   fun lokasi(lokasi: MutableState<String>): String
//   private fun setLokasi(lokasi: MutableState<String>, s: String)
//   fun setStokAwal(stokAwal: MutableDoubleState, d: Double)
//   fun setBatchNoBatch(batchNoBatch: MutableState<String>, s: String)
//   fun setBatchTglExpired(batchTglExpired: MutableState<String>, s: String)

private val LokasiModel.displayName: String
    get() = nama ?: ""

/**
 * Keeps only digits, so a decimal point or minus sign is dropped: "1.5" becomes 15.0 and "-3"
 * becomes 3.0. Input with no digits, including empty input, stores 0.0.
 */
private fun stokAwalChanged(stokAwalState: MutableDoubleState): (String) -> Unit = { newValue ->
    val value = newValue
        .filter(Char::isDigit)
        .toDoubleOrNull()
        ?: 0.0
    setStokAwal(stokAwalState, value)
}

/**
 * Starts the save in the given scope and returns without waiting. Each press starts another save,
 * and cancelling the scope cancels any save still running.
 */
private fun onDoneSave(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
): (KeyboardActionScope.() -> Unit) = {
    scope.launch {
        saveBarang()
    }
}

private fun focusSatuanDone(
    focusSatuan: FocusRequester
): (KeyboardActionScope.() -> Unit) = {
    focusSatuan.requestFocus()
}

private fun onDoneSimpan(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
): (KeyboardActionScope.() -> Unit) = {
    scope.launch {
        saveBarang()
    }
}

/**
 * Proper-casing runs on every keystroke, and the converted text is written back, so the field
 * shows the converted value while typing.
 */
private fun namaChanged(barangState: MutableState<BarangModel>): (String) -> Unit = { newValue ->
    setBarang(barangState, barang(barangState).copy(
        nama = newValue.toProperCase()
    ))
}

/**
 * Ignores the Boolean the box passes in and flips the stored flag instead.
 */
private fun lokasiExpandedToggled(lokasiExpanded: MutableState<Boolean>): (Boolean) -> Unit = { setLokasiExpanded(lokasiExpanded, !isLokasiExpanded(lokasiExpanded)) }

private fun lokasiTrailingIcon(lokasiExpanded: MutableState<Boolean>): @Composable () -> Unit = {
    ExposedDropdownMenuDefaults.TrailingIcon(isLokasiExpanded(lokasiExpanded))
}

/**
 * A location with a null nama shows as blank.
 */
private fun lokasiItemText(item: LokasiModel): @Composable () -> Unit = { Text(text = item.displayName) }

/**
 * Stores the location's kode, not its name. The shown name is looked up again from the list by
 * kode.
 */
private fun lokasiItemClick(
    item: LokasiModel,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
): () -> Unit = {
    setLokasi(lokasiState, item.kode)
    setLokasiExpanded(lokasiExpanded, false)
}

@Composable
private fun ColumnScope.lokasiMenuItems(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    // An empty list opens a menu with no items.
    listLokasi(listLokasiState).forEach { item ->
        DropdownMenuItem(
            text = lokasiItemText(item),
            onClick = lokasiItemClick(item, lokasiState, lokasiExpanded)
        )
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.lokasiDropdownContent(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    // Name of the selected location, or a prompt when no location matches the code
    val selectedNama = listLokasi(listLokasiState)
        .firstOrNull { it.kode == lokasi(lokasiState) }
        ?.nama
        ?: "Pilih Lokasi"
    // The field is read-only with a no-op change handler. The PrimaryNotEditable anchor makes a
    // tap open the menu instead of the keyboard.
    CommonCompactOutlinedInput(
        selectedNama,
        {},
        "Lokasi Stock",
        Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = lokasiTrailingIcon(lokasiExpanded)
    )
    ExposedDropdownMenu(
        expanded = isLokasiExpanded(lokasiExpanded),
        onDismissRequest = { setLokasiExpanded(lokasiExpanded, false) }
    ) {
        lokasiMenuItems(listLokasiState, lokasiState, lokasiExpanded)
    }
}

private fun batchNoBatchChanged(batchNoBatchState: MutableState<String>): (String) -> Unit = {
    setBatchNoBatch(batchNoBatchState, it)
}

private fun batchTglExpiredChanged(batchTglExpiredState: MutableState<String>): (String) -> Unit = {
    setBatchTglExpired(batchTglExpiredState, it)
}
