package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonCompactOutlinedInput

// Content of the kemasan (packaging) dropdown: a read-only input showing the selected label
// and the menu with the kemasan options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.kemasanDropdownContent(
    kemasanOptions: List<String>,
    kemasanLabels: List<String>,
    farmasiKemasan: MutableState<String>,
    kemasanExpanded: MutableState<Boolean>
) {
    // Label of the selected kemasan, or a placeholder when nothing matches
    val selectedLabel = kemasanOptions.zip(kemasanLabels)
        .firstOrNull { it.first == getFarmasiKemasan(farmasiKemasan) }
        ?.second ?: "\u2014 Pilih \u2014"
    // Read-only field registered as the non-editable primary anchor, so it anchors the menu
    // without taking text input. The remembered callback keeps one lambda instance across
    // recompositions.
    CommonCompactOutlinedInput(
        selectedLabel,
        remember { { value: String -> onKemasanValueChange(value) } },
        "Kemasan",
        Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = { kemasanTrailingIcon(kemasanExpanded) }
    )
    // Dismissing only collapses the menu; the selected kemasan stays as it was.
    ExposedDropdownMenu(
        expanded = isKemasanExpanded(kemasanExpanded),
        onDismissRequest = remember { { setKemasanExpanded(kemasanExpanded, false) } }
    ) {
        kemasanMenuItems(kemasanOptions, kemasanLabels, farmasiKemasan, kemasanExpanded)
    }
}

/**
 * Forwards the value unchanged, with no trimming or validation here.
 */
private fun onFarmasiNoRegBpomChange(farmasiNoRegBpom: MutableState<String>, value: String) {
    setFarmasiNoRegBpom(farmasiNoRegBpom, value)
}

/**
 * The HET text is stored as typed; no numeric parsing happens here.
 */
private fun onFarmasiHetChange(farmasiHet: MutableState<String>, value: String) {
    setFarmasiHet(farmasiHet, value)
}
