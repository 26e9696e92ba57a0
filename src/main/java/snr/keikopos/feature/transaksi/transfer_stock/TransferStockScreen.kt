/*
 * Builds the screen for moving stock from one location to another: the user picks a source and a
 * destination, adds items by code, edits each quantity as text, and saves. The saved transfers
 * appear in a history list on the other side of the screen. The item list, the two selected
 * locations and the `version` counter are shared by the form, the save routine and the history.
 * Each save clears the list and bumps `version`, which reloads the history and re-reads the source
 * stock figure on each row.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.stockTransaksiDao
import snr.keikopos.feature.transaksi.stock_opname.BarangCodeInput
import snr.keikopos.feature.transaksi.stock_opname.LokasiChips
import snr.keikopos.feature.transaksi.stock_opname.StockLineRow
import snr.keikopos.feature.transaksi.stock_opname.StockScreenFrame
import snr.keikopos.feature.transaksi.stock_opname.defaultLokasi
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.rememberToast
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

/**
 * One pending transfer row; `qty` keeps the raw typed text, defaulting to "1", and is parsed only
 * when the transfer is saved.
 */
private data class TransferInput(val barang: v_BarangModel, val qty: String = "1")

@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    /**
     * Remembered, so the database handle, DAO and location list are fetched once when the screen
     * enters composition, not on every recomposition.
     */
    val db = remember { DatabaseHelper.getDatabase() }
    val dao = remember { db.stockTransaksiDao() }
    /**
     * Read only once, so locations added elsewhere appear only after the screen is composed again.
     */
    val lokasiList = remember { db.getAllLokasi() }
    var dari by remember { mutableStateOf(defaultLokasi(lokasiList)) }
    /**
     * Defaults to the first location whose code differs from `dari`. For example, with locations
     * [A, B] and `dari` = A, this gives B. With a single location it falls back to `dari` itself,
     * and save then rejects the transfer.
     */
    var ke by remember { mutableStateOf(lokasiList.firstOrNull { it.kode != dari }?.kode ?: dari) }
    /**
     * Each item code appears at most once, because the add callback below rejects a code that is
     * already listed.
     */
    val lines = remember { mutableStateListOf<TransferInput>() }
    /**
     * Bumped after every successful save. It is the remember key for the history query and for the
     * per-row stock reads.
     */
    var version by remember { mutableIntStateOf(0) }
    /**
     * Re-queried only when `version` changes.
     */
    val history = remember(version) { dao.listTransfer() }
    /**
     * Ids of the history entries whose item lines are currently expanded.
     */
    val expanded = remember { mutableStateListOf<String>() }
    val toast = rememberToast()
    BackHandler(onBack = onBack)

    fun save() {
        // Maps item code to parsed quantity. The comma is turned into a dot, so "1,5" becomes 1.5,
        // while text that does not parse becomes null.
        val qty = lines.associate { it.barang.kode to it.qty.replace(',', '.').toDoubleOrNull() }
        // Finds the first code whose quantity is null or not positive; null is treated as 0.0. For
        // example, "abc" gives null, which counts as 0.0, so that code is reported.
        val bad = qty.entries.firstOrNull { (it.value ?: 0.0) <= 0.0 }?.key
        // The checks run in order: an empty list, then identical locations, then a bad quantity.
        // Only the first failure is shown.
        when {
            lines.isEmpty() -> toast.show("Belum ada barang untuk ditransfer", ToastLevel.Danger)
            dari == ke -> toast.show("Lokasi asal dan tujuan tidak boleh sama", ToastLevel.Danger)
            bad != null -> toast.show("Qty $bad harus lebih dari 0", ToastLevel.Warning)
            else -> {
                // Every value is non-null here, because `bad` is null only when each quantity
                // parsed to a number above zero. The DAO returns the transfer number that the
                // toast reports.
                val no = dao.saveTransfer(dari, ke, qty.mapValues { it.value!! })
                // Clearing the lines and bumping `version` together empties the form and makes
                // both the history and the stock figures reload.
                lines.clear()
                version++
                toast.show("Transfer $no disimpan", ToastLevel.Success)
            }
        }
    }

    /**
     * The left slot holds the transfer form and the right slot holds the history list.
     */
    StockScreenFrame("Transfer Stock", "Pindahkan stok antar lokasi", onBack, toast, left = {
        LokasiChips("Dari", lokasiList, dari) { dari = it }
        LokasiChips("Ke", lokasiList, ke) { ke = it }
        BarangCodeInput(dari, toast) { b ->
            if (lines.any { it.barang.kode == b.kode }) toast.show("${b.kode} sudah ada di daftar", ToastLevel.Warning)
            else lines += TransferInput(b)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed by item code, so removing one row does not move remembered stock
            // values onto another row. `i` is the row's current index, used by the edit and remove
            // callbacks.
            itemsIndexed(lines, key = { _, l -> l.barang.kode }) { i, line ->
                val stokDari = remember(line.barang.kode, dari, version) { db.stockDao().getStok(line.barang.kode, dari) }
                // The stock label is re-read when the item, the source location or `version`
                // changes. Editing the quantity replaces the line at `i` with a copy; removing it
                // deletes index `i`.
                StockLineRow(line.barang, "Stok $dari: ${formatThousandSeparator(stokDari)}", line.qty, "Qty", { lines[i] = line.copy(qty = it) }, { lines.removeAt(i) })
            }
        }
        Button(onClick = ::save, modifier = Modifier.fillMaxWidth()) { Text("Simpan Transfer") }
    }, right = {
        Text("Riwayat Transfer", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Keyed by transfer id, so expansion state and row identity follow the entry when the
            // list reloads.
            items(history, key = { it.id }) { t ->
                val open = t.id in expanded
                // Adds or removes this id in `expanded`; the resulting state change recomposes the
                // row open or closed.
                val toggle = { if (open) expanded.remove(t.id) else expanded.add(t.id) }
                Column(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                    // Both the whole summary row and the icon button call the same toggle.
                    Row(Modifier.fillMaxWidth().clickable { toggle() }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t.noTrx, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            // The summary shows the date, the source and destination, and the
                            // number of item lines.
                            Text(
                                "${t.tanggal} · ${t.dari} → ${t.ke} · ${t.lines.size} barang",
                                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
                            )
                        }
                        IconButton(onClick = { toggle() }) { TransferStockHistoryVisibilityIcon(open) }
                    }
                    // When expanded, each line shows its name, or the code when the name is null,
                    // followed by the formatted quantity.
                    if (open) t.lines.forEach { l ->
                        Text("${l.nama ?: l.kode} (${l.kode}): ${formatThousandSeparator(l.qty)}", style = MaterialTheme.typography.labelSmall)
                    }
                    HorizontalDivider(Modifier.padding(top = CommonUiDimens.spacingXs))
                }
            }
        }
    })
}
