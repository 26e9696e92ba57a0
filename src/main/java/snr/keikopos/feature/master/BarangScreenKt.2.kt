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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.collections.zip
import snr.keikopos.global.CommonCompactOutlinedInput

// Bentuk sediaan dropdown and kemasan dropdown with their helpers.
// Members declared elsewhere in BarangScreen that this code uses:
//   private fun readFarmasiBentuk(farmasiBentuk: MutableState<String>): String
//   private fun setFarmasiIndikasi(farmasiIndikasi: MutableState<String>, value: String)
//   private fun setFarmasiKomposisi(farmasiKomposisi: MutableState<String>, value: String)
//   private fun setFarmasiDosis(farmasiDosis: MutableState<String>, value: String)
//   private fun setFarmasiAturanPakai(farmasiAturanPakai: MutableState<String>, value: String)
//   private fun setFarmasiKemasan(farmasiKemasan: MutableState<String>, value: String?)
//   private fun isBentukExpanded(bentukExpanded: MutableState<Boolean>): Boolean
//   private fun setBentukExpanded(bentukExpanded: MutableState<Boolean>, expanded: Boolean)
//   private fun isKemasanExpanded(kemasanExpanded: MutableState<Boolean>): Boolean
//   private fun setKemasanExpanded(kemasanExpanded: MutableState<Boolean>, expanded: Boolean)
//   private fun onBentukChanged(value: String)
//   private fun BentukTrailingIcon(bentukExpanded: MutableState<Boolean>)
//   private fun ColumnScope.BentukMenuItems(bentukOptions: List<String>, bentukLabels: List<String>, farmasiBentuk: MutableState<String>, bentukExpanded: MutableState<Boolean>)

private const val BENTUK_SEDIAAN_PLACEHOLDER = "— Pilih —"

@Composable
private fun ExposedDropdownMenuBoxScope.BentukDropdownMenuBox(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String>,
    bentukExpanded: MutableState<Boolean>
) {
    // Pairs options with labels by index; zip drops entries past the shorter list. A value with no
    // matching option shows the placeholder. Example: options ["tablet","kapsul"], labels
    // ["Tablet","Kapsul"], value "kapsul" shows "Kapsul", while "" shows "— Pilih —".
    val selectedBentukLabel = bentukOptions.zip(bentukLabels)
        .firstOrNull { (value, _) -> value == readFarmasiBentuk(farmasiBentuk) }
        ?.second ?: BENTUK_SEDIAAN_PLACEHOLDER

    // The field is read-only and anchored as not editable, so the text only changes through the
    // menu items.
    CommonCompactOutlinedInput(
        value = selectedBentukLabel,
        onValueChange = ::onBentukChanged,
        label = "Bentuk Sediaan",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = { BentukTrailingIcon(bentukExpanded) }
    )
    // Dismissing closes the menu but keeps the current selection.
    ExposedDropdownMenu(
        expanded = isBentukExpanded(bentukExpanded),
        onDismissRequest = { setBentukExpanded(bentukExpanded, false) }
    ) {
        BentukMenuItems(bentukOptions, bentukLabels, farmasiBentuk, bentukExpanded)
    }
}

private fun farmasiIndikasiChanged(farmasiIndikasi: MutableState<String>, value: String) = setFarmasiIndikasi(farmasiIndikasi, value)

private fun farmasiKomposisiChanged(farmasiKomposisi: MutableState<String>, value: String) = setFarmasiKomposisi(farmasiKomposisi, value)

private fun farmasiDosisChanged(farmasiDosis: MutableState<String>, value: String) = setFarmasiDosis(farmasiDosis, value)

private fun farmasiAturanPakaiChanged(farmasiAturanPakai: MutableState<String>, value: String) = setFarmasiAturanPakai(farmasiAturanPakai, value)

/**
 * The Boolean passed in is ignored, and the menu flips from its own stored state instead.
 */
private fun toggleKemasanExpanded(kemasanExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") locked: Boolean) {
    setKemasanExpanded(kemasanExpanded, !isKemasanExpanded(kemasanExpanded))
}

/**
 * Kemasan is picked only from the menu, so typed input is discarded.
 */
private fun ignoreKemasanInput(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun KemasanTrailingIcon(kemasanExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isKemasanExpanded(kemasanExpanded))
}

@Composable
private fun KemasanOptionLabel(label: String) {
    Text(label)
}

private fun selectKemasan(
    value: String,
    farmasiKemasan: MutableState<String>,
    kemasanExpanded: MutableState<Boolean>
) {
    // The value is stored first and the menu is closed afterwards.
    setFarmasiKemasan(farmasiKemasan, value)
    setKemasanExpanded(kemasanExpanded, false)
}

@Composable
private fun ColumnScope.KemasanMenuItems(
    kemasanOptions: List<String>,
    kemasanLabels: List<String>,
    farmasiKemasan: MutableState<String>,
    kemasanExpanded: MutableState<Boolean>
) {
    // The "none" entry clears kemasan to null rather than to an empty string. It always comes
    // first, before the option list.
    DropdownMenuItem(
        text = { Text("— Tidak Ada —") },
        onClick = { setFarmasiKemasan(farmasiKemasan, null); setKemasanExpanded(kemasanExpanded, false) },
    )
    // Option values and labels must be index-aligned and of equal length, because extras in the
    // longer list are silently dropped.
    kemasanOptions.zip(kemasanLabels).forEach { (value, label) ->
        val clickValue = remember(value) { value }
        DropdownMenuItem(
            text = { KemasanOptionLabel(label) },
            onClick = { selectKemasan(clickValue, farmasiKemasan, kemasanExpanded) }
        )
    }
}
