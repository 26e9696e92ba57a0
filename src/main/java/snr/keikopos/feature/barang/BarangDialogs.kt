/*
 * Dialogs of the barang form: adding a jenis, two percent calculators, prices per customer type, a
 * search sheet and a plan-limit notice. Most of them share BarangDialogFrame, and the caller owns
 * show, sheetState and dismissal. Each dialog returns early when show is false, so its remembered
 * state is dropped and starts fresh the next time it opens. Saves write straight to
 * DatabaseHelper.getDatabase(), and results go back through onAdded or onResult. Closing
 * afterwards is left to the caller, except in the price dialog, which dismisses itself after
 * saving.
 */
package snr.keikopos.feature.barang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.models.JenisModel

// An AlertDialog on a wide window, a bottom sheet on a narrow one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BarangDialogFrame(
    isWideScreen: Boolean,
    sheetState: SheetState,
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    if (isWideScreen) {
        // All buttons go into the confirmButton slot as one Row, so they appear in the order the
        // caller gives them.
        AlertDialog(onDismissRequest = onDismiss, title = { Text(title) }, text = { Column(content = content) }, confirmButton = { Row(content = buttons) })
    } else {
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content()
                // On the sheet the same buttons sit right-aligned below the content.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, content = buttons)
            }
        }
    }
}

@Composable
fun BarangAddJenisModal(show: Boolean, onDismiss: () -> Unit, onAdded: (JenisModel) -> Unit) {
    // Returning before any remember means the typed kode, nama and error are forgotten once show
    // turns false.
    if (!show) return
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val simpan: () -> Unit = {
        val k = kode.trim().uppercase()
        val db = DatabaseHelper.getDatabase()
        when {
            // k is the kode trimmed and uppercased, so " abc" is checked and stored as "ABC"; an
            // empty kode stops here.
            k.isEmpty() -> error = "Kode jenis wajib diisi"
            // An existing jenis with the same kode is reported as an error instead of being
            // inserted.
            db.query("SELECT 1 FROM jenis WHERE kode = ?", k) { 1 }.isNotEmpty() -> error = "Kode jenis $k sudah ada"
            else -> {
                val jenis = JenisModel(UUID.randomUUID().toString(), k, nama.trim())
                db.execute("INSERT INTO jenis (id, kode, nama) VALUES (?, ?, ?)", jenis.id, jenis.kode, jenis.nama)
                // The dialog does not close itself; onAdded gets the new row with a fresh UUID and
                // the trimmed nama.
                onAdded(jenis)
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tambah Jenis") },
        text = {
            Column {
                // Editing the kode clears any error shown for the previous one.
                CommonCompactOutlinedInput(value = kode, onValueChange = { kode = it; error = "" }, label = "Kode Jenis", modifier = Modifier.fillMaxWidth())
                CommonCompactOutlinedInput(value = nama, onValueChange = { nama = it }, label = "Nama Jenis", modifier = Modifier.fillMaxWidth())
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(simpan) { Text("Simpan") } },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } }
    )
}

/** Harga jual = [hpp] + margin %; [onResult] gets (margin, harga). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangCalcHargaDialog(show: Boolean, isWideScreen: Boolean, sheetState: SheetState, onDismiss: () -> Unit, onResult: (Double, Double) -> Unit, hpp: Double? = null) {
    // Margin starts empty, which counts as 0%, and no added-amount line is shown.
    if (show) PercentCalcDialog(isWideScreen, sheetState, "Kalkulator Harga", "HPP", hpp, "Margin (%)", "", null, "Harga Jual", onDismiss, onResult)
}

/** Harga termasuk PPN = [harga] + PPN % (11% by default); [onResult] gets (ppn, harga incl.). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangCalcPPNDialog(show: Boolean, isWideScreen: Boolean, sheetState: SheetState, onDismiss: () -> Unit, onResult: (Double, Double) -> Unit, harga: Double? = null) {
    // PPN starts at 11, and the added amount is shown under the label PPN.
    if (show) PercentCalcDialog(isWideScreen, sheetState, "Kalkulator PPN", "Harga (belum PPN)", harga, "PPN (%)", "11", "PPN", "Harga + PPN", onDismiss, onResult)
}

/** A base price raised by a percentage, to a whole rupiah; [onResult] gets (percentage, result). [amountLabel] names the added amount, when shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PercentCalcDialog(
    isWideScreen: Boolean, sheetState: SheetState, title: String, baseLabel: String, baseStart: Double?, percentLabel: String, percentDefault: String,
    amountLabel: String?, resultLabel: String, onDismiss: () -> Unit, onResult: (Double, Double) -> Unit
) {
    // The base field starts from baseStart formatted with formatNumber, or empty when none is
    // given.
    var base by remember { mutableStateOf(baseStart?.let(::formatNumber) ?: "") }
    var percent by remember { mutableStateOf(percentDefault) }
    val b = base.toDoubleOrNull()
    // A blank or unparsable percent counts as 0, while an unparsable base leaves no result at all.
    val p = percent.toDoubleOrNull() ?: 0.0
    // Math.round gives whole rupiah: base 10000 at 11% gives 11100, and base 999 at 10% gives
    // 1098.9, rounded to 1099.
    val result = b?.let { Math.round(it * (1 + p / 100)).toDouble() }
    // Pakai is enabled only when there is a result, and it passes the percent actually used (0 for
    // a blank field) along with that result.
    BarangDialogFrame(isWideScreen, sheetState, title, onDismiss, buttons = {
        TextButton(onDismiss) { Text("Batal") }
        TextButton({ result?.let { onResult(p, it) } }, enabled = result != null) { Text("Pakai") }
    }) {
        CommonCompactOutlinedInput(value = base, onValueChange = { base = it }, label = baseLabel, modifier = Modifier.fillMaxWidth())
        CommonCompactOutlinedInput(value = percent, onValueChange = { percent = it }, label = percentLabel, modifier = Modifier.fillMaxWidth())
        // The added amount is result minus base, for example 1100 for 10000 at 11%, and it shows 0
        // while the base is invalid.
        if (amountLabel != null) Text("$amountLabel: Rp" + formatDecimal((result ?: 0.0) - (b ?: 0.0), 0))
        Text("$resultLabel: Rp" + formatDecimal(result ?: 0.0, 0), style = MaterialTheme.typography.titleMedium)
    }
}

/** The item's price per active customer type, stored in barang_harga_customer; a blank or zero price removes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangMultiPriceDialog(show: Boolean, isWideScreen: Boolean, sheetState: SheetState, kode: String, harga: Double, onDismiss: () -> Unit) {
    if (!show) return
    val db = DatabaseHelper.getDatabase()
    var types by remember { mutableStateOf(listOf<CustomerTypeEntity>()) }
    var prices by remember { mutableStateOf(mapOf<String, String>()) }
    var error by remember { mutableStateOf("") }
    // Whenever kode changes, loads the active customer types and the item's stored prices as
    // formatNumber text, keyed by customer type id.
    LaunchedEffect(kode) {
        types = db.customerTypeDao().selectAllActive()
        prices = db.barangHargaCustomerDao().selectByBarang(kode).associate { it.customerTypeId to formatNumber(it.harga) }
    }
    val simpan: () -> Unit = {
        if (kode.isBlank()) error = "Isi kode barang terlebih dahulu"
        else {
            val dao = db.barangHargaCustomerDao()
            db.transaction {
                // The item's stored prices are cleared and then written back within the one
                // db.transaction call.
                dao.deleteByBarang(kode)
                types.forEach { t ->
                    val h = prices[t.id]?.toDoubleOrNull() ?: 0.0
                    // Each saved price gets a new UUID, the current millis, and 0 for both flags.
                    if (h > 0.0) dao.upsert(BarangHargaCustomerEntity(UUID.randomUUID().toString(), kode, t.id, h, System.currentTimeMillis(), 0, 0))
                }
            }
            // The dialog closes only after saving; a blank kode keeps it open with its error
            // shown.
            onDismiss()
        }
    }
    BarangDialogFrame(isWideScreen, sheetState, "Harga per Tipe Customer", onDismiss, buttons = {
        TextButton(onDismiss) { Text("Batal") }
        TextButton(simpan) { Text("Simpan") }
    }) {
        Text("$kode — harga dasar Rp" + formatDecimal(harga, 0))
        if (types.isEmpty()) Text("Belum ada tipe customer aktif")
        // A long list of customer types scrolls inside a height of at most 360 dp.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            types.forEach { t ->
                CommonCompactOutlinedInput(value = prices[t.id] ?: "", onValueChange = { prices = prices + (t.id to it) }, label = t.nama, modifier = Modifier.fillMaxWidth())
            }
        }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangSearchSheet(show: Boolean, onDismiss: () -> Unit, sheetState: SheetState, content: @Composable () -> Unit) {
    // Only the sheet itself is shown here; what it holds is left to content.
    if (show) ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) { content() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangUpgradeDialog(show: Boolean, isWideScreen: Boolean, sheetState: SheetState, message: String, onUpgrade: () -> Unit, onDismiss: () -> Unit) {
    if (!show) return
    // Nothing is kept here; both buttons go straight to the caller's callbacks.
    BarangDialogFrame(isWideScreen, sheetState, "Batas Paket Tercapai", onDismiss, buttons = {
        TextButton(onDismiss) { Text("Tutup") }
        TextButton(onUpgrade) { Text("Upgrade") }
    }) {
        Text(message)
    }
}
