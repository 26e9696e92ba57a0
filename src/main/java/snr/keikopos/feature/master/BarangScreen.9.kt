package snr.keikopos.feature.master

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonCompactOutlinedInput

@Composable
private fun ColumnScope.kategoriItems(
    kategoriOptions: List<String>,
    kategoriLabels: List<String>,
    farmasiKategori: MutableState<String?>,
    kategoriExpanded: MutableState<Boolean>,
) {
    // This entry resets the selection to null, which the field shows as the placeholder.
    DropdownMenuItem(
        text = { Text("— Pilih —") },
        onClick = {
            farmasiKategori.value = null
            kategoriExpanded.value = false
        },
    )
    // Options and labels pair by index. zip stops at the shorter list, so trailing entries of the
    // longer one get no menu item.
    kategoriOptions.zip(kategoriLabels).forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                farmasiKategori.value = value
                kategoriExpanded.value = false
            },
        )
    }
}

/**
 * The menu box scope provides menuAnchor and ExposedDropdownMenu. Every item click also closes the
 * menu.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.kategoriDropdown(
    kategoriOptions: List<String>,
    kategoriLabels: List<String>,
    farmasiKategori: MutableState<String?>,
    kategoriExpanded: MutableState<Boolean>,
) {
    // The field is read-only, so onValueChange does nothing and the selection changes only through
    // the menu items.
    CommonCompactOutlinedInput(
        // Label of the selected option, or a placeholder when nothing is chosen
        value = kategoriOptions.zip(kategoriLabels).firstOrNull { it.first == farmasiKategori.value }?.second
            ?: "— Pilih —",
        onValueChange = { },
        label = "Kategori Obat",
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = kategoriExpanded.value) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
    )
    ExposedDropdownMenu(
        expanded = kategoriExpanded.value,
        onDismissRequest = { kategoriExpanded.value = false },
    ) {
        kategoriItems(
            kategoriOptions,
            kategoriLabels,
            farmasiKategori,
            kategoriExpanded,
        )
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.bentukDropdown(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String?>,
    bentukExpanded: MutableState<Boolean>,
) {
    // This uses the same lookup as the kategori field with the pair order swapped. The first
    // matching value wins, and a value not in the options shows the placeholder.
    CommonCompactOutlinedInput(
        value = bentukLabels.zip(bentukOptions).firstOrNull { (_, v) -> v == farmasiBentuk.value }?.first
            ?: "— Pilih —",
        onValueChange = { },
        label = "Bentuk Sediaan",
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = bentukExpanded.value) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
    )
    ExposedDropdownMenu(
        expanded = bentukExpanded.value,
        onDismissRequest = { bentukExpanded.value = false },
    ) {
        bentukItems(
            bentukOptions,
            bentukLabels,
            farmasiBentuk,
            bentukExpanded,
        )
    }
}

@Composable
private fun ColumnScope.bentukItems(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String?>,
    bentukExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("— Pilih —") },
        onClick = {
            farmasiBentuk.value = null
            bentukExpanded.value = false
        },
    )
    // Index pairing works as in the kategori items, dropping the longer list's extra entries.
    bentukOptions.zip(bentukLabels).forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                farmasiBentuk.value = value
                bentukExpanded.value = false
            },
        )
    }
}
