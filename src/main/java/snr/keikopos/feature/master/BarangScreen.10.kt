package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatNumber

/**
 * Draws the pharmacy fields for a barang. Each input writes straight into the MutableState passed
 * in by the caller. barangDelegate is only read here, to compare its harga against HET.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun barangFarmasiFields(
    farmasiKategoriDelegate: MutableState<String>,
    farmasiBentukDelegate: MutableState<String>,
    farmasiIndikasiDelegate: MutableState<String>,
    farmasiKomposisiDelegate: MutableState<String>,
    farmasiDosisDelegate: MutableState<String>,
    farmasiAturanPakaiDelegate: MutableState<String>,
    farmasiKemasanDelegate: MutableState<String>,
    farmasiNoRegBpomDelegate: MutableState<String>,
    farmasiHetDelegate: MutableState<String>,
    barangDelegate: MutableState<Barang>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Data Farmasi", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)

        // Kategori Obat
        var kategoriExpanded by remember { mutableStateOf(false) }
        // Options and labels are parallel lists. They must keep the same length and order, or the
        // shown label will not match the code, and labels[idx] in the menu can go out of range.
        val kategoriOptions = listOf("OBAT_BEBAS", "OBAT_TERBATAS", "OBAT_KERAS", "NARKOTIKA", "PSIKOTROPIKA", "OBAT_HERBAL")
        val kategoriLabels = listOf("Obat Bebas", "Obat Terbatas", "Obat Keras", "Narkotika", "Psikotropika", "Obat Herbal")
        ExposedDropdownMenuBox(expanded = kategoriExpanded, onExpandedChange = { kategoriExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            // The stored code is mapped to its label by index. If the stored value is not one of
            // the options, indexOf gives -1, so the raw stored text is shown instead of failing.
            // An empty value therefore shows as empty.
            OutlinedTextField(value = kategoriLabels.getOrElse(kategoriOptions.indexOf(farmasiKategoriDelegate.value)) { farmasiKategoriDelegate.value }, onValueChange = {}, label = { Text("Kategori Obat") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(kategoriExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = kategoriExpanded, onDismissRequest = { kategoriExpanded = false }) {
                // The code from the options list is saved, not the display label. The field is
                // read-only and ignores typing, so picking from this menu is the only way to
                // change it.
                kategoriOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(kategoriLabels[idx], fontSize = 13.sp) }, onClick = { farmasiKategoriDelegate.value = opt; kategoriExpanded = false }) }
            }
        }

        // Bentuk Sediaan
        var bentukExpanded by remember { mutableStateOf(false) }
        // Same parallel-list rule as the kategori lists. An index mismatch shows the wrong bentuk
        // label.
        val bentukOptions = listOf("TABLET", "KAPLET", "KAPSUL", "SIRUP", "INJEKSI", "SALEP", "TETES", "SUPOSITORIA", "INHALER", "SUSPENSI")
        val bentukLabels = listOf("Tablet", "Kaplet", "Kapsul", "Sirup", "Injeksi", "Salep", "Tetes", "Suppositoria", "Inhaler", "Suspensi")
        ExposedDropdownMenuBox(expanded = bentukExpanded, onExpandedChange = { bentukExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(value = bentukLabels.getOrElse(bentukOptions.indexOf(farmasiBentukDelegate.value)) { farmasiBentukDelegate.value }, onValueChange = {}, label = { Text("Bentuk Sediaan") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(bentukExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = bentukExpanded, onDismissRequest = { bentukExpanded = false }) {
                bentukOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(bentukLabels[idx], fontSize = 13.sp) }, onClick = { farmasiBentukDelegate.value = opt; bentukExpanded = false }) }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CommonCompactOutlinedInput(value = farmasiIndikasiDelegate.value, onValueChange = { farmasiIndikasiDelegate.value = it }, label = "Indikasi", modifier = Modifier.weight(1f))
            CommonCompactOutlinedInput(value = farmasiKomposisiDelegate.value, onValueChange = { farmasiKomposisiDelegate.value = it }, label = "Komposisi", modifier = Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CommonCompactOutlinedInput(value = farmasiDosisDelegate.value, onValueChange = { farmasiDosisDelegate.value = it }, label = "Dosis", modifier = Modifier.weight(1f))
            CommonCompactOutlinedInput(value = farmasiAturanPakaiDelegate.value, onValueChange = { farmasiAturanPakaiDelegate.value = it }, label = "Aturan Pakai", modifier = Modifier.weight(1f))
        }

        // Kemasan
        var kemasanExpanded by remember { mutableStateOf(false) }
        // Same parallel-list rule. An unknown stored kemasan falls back to its raw text.
        val kemasanOptions = listOf("BOTOL", "STRIP", "BLISTER", "SACHET", "TUBE", "BOX")
        val kemasanLabels = listOf("Botol", "Strip", "Blister", "Sachet", "Tube", "Box")
        ExposedDropdownMenuBox(expanded = kemasanExpanded, onExpandedChange = { kemasanExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(value = kemasanLabels.getOrElse(kemasanOptions.indexOf(farmasiKemasanDelegate.value)) { farmasiKemasanDelegate.value }, onValueChange = {}, label = { Text("Kemasan") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(kemasanExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = kemasanExpanded, onDismissRequest = { kemasanExpanded = false }) {
                kemasanOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(kemasanLabels[idx], fontSize = 13.sp) }, onClick = { farmasiKemasanDelegate.value = opt; kemasanExpanded = false }) }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CommonCompactOutlinedInput(value = farmasiNoRegBpomDelegate.value, onValueChange = { farmasiNoRegBpomDelegate.value = it }, label = "No. Reg BPOM", modifier = Modifier.weight(1f))
            CommonCompactOutlinedInput(value = farmasiHetDelegate.value, onValueChange = { farmasiHetDelegate.value = it }, label = "HET", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }

        // HET Warning
        val hetVal = farmasiHetDelegate.value.toDoubleOrNull()
        // The warning shows only when HET parses as a number and the price is strictly above it. A
        // null harga counts as 0, so it never warns. With harga 15000 and HET 12000 it warns; with
        // harga 12000 and the same HET it does not. Empty or non-numeric HET text gives null, so
        // nothing is shown.
        if (hetVal != null && (barangDelegate.value.harga ?: 0.0) > hetVal) {
            Text("⚠ Harga jual di atas HET (Rp ${formatNumber(hetVal)})", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
    }
}
