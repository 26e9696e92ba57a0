/*
 * Edits a bill of materials through MasterCrudScreen, with the product chosen from the barang
 * master and the card's title taken from the company's business type. The materials are edited in
 * a block under the form, which only opens once the record has an id; until then it shows a hint.
 * Each add or delete writes straight to the DAO and then re-reads the list, so the shown lines
 * follow the database after every change.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.masterDao
import snr.keikopos.feature.master.MasterChoiceInput
import snr.keikopos.feature.master.MasterCrudScreen
import snr.keikopos.feature.master.MasterField
import snr.keikopos.feature.master.MasterSpec
import snr.keikopos.feature.master.masterOptions
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatNumber

/** A product's bill of materials; its materials are edited once the BOM is saved, and SPK reads them. */
@Composable
fun BOMScreen(onBack: () -> Unit) {
    val labels = ProductionLabels.get(LocalSessionManager.current.getCurrentPerusahaan()?.tipeUsaha)
    // Keyed on labels, a data class, so the spec is rebuilt only when the business type maps to
    // different words.
    val spec = remember(labels) {
        MasterSpec(
            labels.bom, "Produk dan bahan per satu produk", "bom",
            listOf(MasterField("kode_barang", "Produk", masterOptions("barang"), required = true))
        )
    }
    // bomId is null for a record not yet saved, which is when the hint shows instead of the lines.
    MasterCrudScreen(spec, onBack) { bomId, toast ->
        Text("Bahan", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        if (bomId == null) Text("Simpan ${labels.bom} dulu untuk mengisi bahan", style = MaterialTheme.typography.bodySmall)
        else BomLines(bomId, toast)
    }
}

@Composable
private fun BomLines(bomId: String, toast: (ToastLevel, String) -> Unit) {
    val dao = remember { DatabaseHelper.getDatabase().masterDao() }
    // The options are read once without a key, so barang added while this block stays composed do
    // not appear until it is composed again.
    val barang = remember { masterOptions("barang")() }
    // Loaded synchronously during composition; keying on bomId reloads the lines and clears both
    // inputs when another BOM is opened.
    var lines by remember(bomId) { mutableStateOf(dao.bomLines(bomId)) }
    var kodeBahan by remember(bomId) { mutableStateOf("") }
    var qty by remember(bomId) { mutableStateOf("") }
    lines.forEach { line ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null name prints as an empty string after the dash.
            Text("${line.kodeBarang} - ${line.nama.orEmpty()}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(formatNumber(line.qty), style = MaterialTheme.typography.bodySmall)
            // Deletes first, then re-reads, so the row disappears only after the DAO call returns.
            IconButton(onClick = { dao.deleteBomLine(line.id); lines = dao.bomLines(bomId) }) {
                Icon(Icons.Default.Close, contentDescription = "Hapus bahan", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        MasterChoiceInput("Bahan", barang, kodeBahan, Modifier.weight(1f)) { kodeBahan = it }
        CommonCompactOutlinedInput(qty, { qty = it }, "Qty", Modifier.width(90.dp))
        CommonCompactOutlinedButton("Tambah", {
            val q = qty.toDoubleOrNull()
            if (kodeBahan.isEmpty() || q == null || q <= 0) {
                toast(ToastLevel.Warning, "Pilih bahan dan isi qty lebih dari 0")
            } else {
                dao.addBomLine(bomId, kodeBahan, q)
                lines = dao.bomLines(bomId)
                // Both inputs are cleared only after a successful add; on a warning they are kept
                // for correction.
                kodeBahan = ""
                qty = ""
            }
        })
    }
}

class BOMFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { BOMScreen(onBack = { navigator.pop() }) } }
    }
}
