package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.BarangModel

fun onBatchStokChange(batchStok: MutableDoubleState, newValue: String) {
    // Only digits are kept, so a decimal point and a minus sign are dropped: "1.5" becomes 15.0
    // and "-3" becomes 3.0. Input with no digits gives 0.0.
    setBatchStok(batchStok, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

fun onTipeExpandedChange(tipeExpanded: MutableState<Boolean>, expanded: Boolean) {
    // The requested value is not used; each call flips the current state.
    setTipeExpanded(tipeExpanded, !isTipeExpanded(tipeExpanded))
}

@Composable
fun ExposedDropdownMenuBoxScope.TipeDropdownBox(
    tipeOptions: List<String>,
    tipeLabels: List<String>,
    barang: MutableState<BarangModel>,
    tipeExpanded: MutableState<Boolean>
) {
        // Options and labels are paired by index, and zip drops entries beyond the shorter list. A
        // null or unmatched tipeProduk shows the default label.
        val selectedLabel = tipeOptions.zip(tipeLabels).find { it.first == getBarang(barang).tipeProduk }?.second
            ?: "— Default"

        // The field is read-only with a no-op change handler, so the type changes only through the
        // menu items.
        CommonCompactOutlinedInput(
            value = selectedLabel,
            onValueChange = {},
            label = "Tipe Produk",
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTipeExpanded(tipeExpanded)) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
        )

        ExposedDropdownMenu(
            expanded = isTipeExpanded(tipeExpanded),
            onDismissRequest = { setTipeExpanded(tipeExpanded, false) }
        ) {
            // Default option (clears the product type)
            DropdownMenuItem(
                text = { Text("— Default") },
                onClick = {
                    val nb = getBarang(barang).copy(tipeProduk = null)
                    setBarang(barang, nb)
                    setTipeExpanded(tipeExpanded, false)
                }
            )
            tipeOptions.zip(tipeLabels).forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { 
                        setBarang(barang, getBarang(barang).copy(tipeProduk = key))
                        setTipeExpanded(tipeExpanded, false) 
                    }
                )
            }
        }
}

fun onKategoriExpandedChange(kategoriExpanded: MutableState<Boolean>, expanded: Boolean) {
    // Like the type menu, this flips the current state and does not use the requested value.
    setKategoriExpanded(kategoriExpanded, !isKategoriExpanded(kategoriExpanded))
}

fun ignoreKategoriInput(text: String) {
}

@Composable
fun KategoriTrailingIcon(kategoriExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isKategoriExpanded(kategoriExpanded))
}

@Composable
fun KategoriItemLabel(label: String) {
    Text(text = label)
}

fun onKategoriSelected(value: String, farmasiKategori: MutableState<String>, kategoriExpanded: MutableState<Boolean>) {
    setFarmasiKategori(farmasiKategori, value)
    setKategoriExpanded(kategoriExpanded, false)
}
