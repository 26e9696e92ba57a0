/*
 * Runs a stock count. The user picks a location, adds items by code, types the counted quantity
 * for each, and saves them all as one opname through the stock-transaction DAO. A history pane
 * lists past opnames and toggles their deleted flag. A version counter links the two: every write
 * bumps it, which re-reads the history and each line's system stock. The frame, location default
 * and code input defined here are internal and are also used by the return screens.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.OpnameRow
import snr.keikopos.db.stockTransaksiDao
import snr.keikopos.feature.shared.CariBarangDialog
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ToastState
import snr.keikopos.global.rememberToast
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

/**
 * fisik is kept as the typed text, not a number, so half-typed input survives. It is parsed only
 * for the difference and at save time.
 */
private data class OpnameInput(val barang: v_BarangModel, val fisik: String = "")

@Composable
fun StockOpnameScreen(onBack: () -> Unit) {
    val db = remember { DatabaseHelper.getDatabase() }
    val dao = remember { db.stockTransaksiDao() }
    val lokasiList = remember { db.getAllLokasi() }
    /**
     * Starts on the default location. Picking another chip re-reads each line's system stock,
     * because that lookup is keyed on lokasi.
     */
    var lokasi by remember { mutableStateOf(defaultLokasi(lokasiList)) }
    val lines = remember { mutableStateListOf<OpnameInput>() }
    // Bumped after each write, so the stock shown and the history are read again.
    var version by remember { mutableIntStateOf(0) }
    /**
     * Re-read whenever version changes, meaning after a save or a delete toggle.
     */
    val history = remember(version) { dao.listOpname() }
    val toast = rememberToast()
    BackHandler(onBack = onBack)

    fun save() {
        // A comma becomes a point, so "12,5" reads as 12.5. Empty or non-numeric text maps to
        // null. Keys cannot collide, because adding refuses a kode already listed.
        val counted = lines.associate { it.barang.kode to it.fisik.replace(',', '.').toDoubleOrNull() }
        // The first line, in list order, whose count cannot be parsed.
        val blank = counted.entries.firstOrNull { it.value == null }?.key
        // An empty list is reported before any blank count.
        when {
            lines.isEmpty() -> toast.show("Belum ada barang untuk di-opname", ToastLevel.Danger)
            blank != null -> toast.show("Isi stok fisik $blank", ToastLevel.Warning)
            else -> {
                // Every value is non-null here, since blank is null only when none is. The
                // returned number is shown in the success toast.
                val no = dao.saveOpname(lokasi, counted.mapValues { it.value!! })
                // Clearing the lines and bumping the version makes the form empty and refreshes
                // the history and stock.
                lines.clear()
                version++
                toast.show("Stock opname $no disimpan", ToastLevel.Success)
            }
        }
    }

    StockScreenFrame("Stock Opname", "Hitung stok fisik dan sesuaikan stok lokasi", onBack, toast, left = {
        LokasiChips("Lokasi", lokasiList, lokasi) { lokasi = it }
        BarangCodeInput(lokasi, toast) { b ->
            if (lines.any { it.barang.kode == b.kode }) toast.show("${b.kode} sudah ada di daftar", ToastLevel.Warning)
            else lines += OpnameInput(b)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed by kode, which is unique because duplicates are rejected on add.
            // Edits and removal use the current index i.
            itemsIndexed(lines, key = { _, l -> l.barang.kode }) { i, line ->
                val sistem = remember(line.barang.kode, lokasi, version) { db.stockDao().getStok(line.barang.kode, lokasi) }
                // The difference is fisik minus sistem: typing "12" against 10 gives +2. It stays
                // null while the count is unparsable, and the detail then omits it.
                val selisih = line.fisik.replace(',', '.').toDoubleOrNull()?.minus(sistem)
                StockLineRow(
                    line.barang, "Sistem: ${formatThousandSeparator(sistem)}" + (selisih?.let { " · Selisih: ${signed(it)}" } ?: ""),
                    line.fisik, "Fisik", { lines[i] = line.copy(fisik = it) }, { lines.removeAt(i) }
                )
            }
        }
        Button(onClick = ::save, modifier = Modifier.fillMaxWidth()) { Text("Simpan Opname") }
    }, right = {
        Text("Riwayat Opname", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // History rows are keyed by id, so toggling one keeps its row in place across the
            // reload.
            items(history, key = { it.id }) { o ->
                OpnameHistoryRow(o) {
                    // Flips the stored flag. o still holds the value read before the toggle, so
                    // the toast chooses its message from the old state.
                    dao.setOpnameDeleted(o.id, !o.isDeleted)
                    // Bumping the version re-reads the history, so the row redraws with its new
                    // state.
                    version++
                    toast.show(if (o.isDeleted) "${o.noTrx} dikembalikan" else "${o.noTrx} dihapus, stok dikembalikan", ToastLevel.Info)
                }
            }
        }
    })
}

@Composable
private fun OpnameHistoryRow(o: OpnameRow, onToggleDeleted: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A deleted opname stays listed, struck through, and can be restored.
                Text(
                    o.noTrx, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium,
                    textDecoration = if (o.isDeleted) TextDecoration.LineThrough else null
                )
                Text(
                    "${o.tanggal} · ${o.lokasi}" + if (o.isDeleted) " · Dihapus" else "",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
                )
            }
            // The same button deletes or restores, depending on the row's current flag.
            IconButton(
                onClick = onToggleDeleted,
                content = if (o.isDeleted) StockOpnameScreenComposableSingletons.undeleteIcon else StockOpnameScreenComposableSingletons.deleteIcon
            )
        }
        // One line per counted item, e.g. "Item A: 10 → 8 (-2)". Each uses the stored system and
        // counted values, not the current stock.
        o.lines.forEach { l ->
            Text(
                "${l.nama ?: l.kode}: ${formatThousandSeparator(l.stokSistem)} → ${formatThousandSeparator(l.stokFisik)} (${signed(l.selisih)})",
                style = MaterialTheme.typography.labelSmall
            )
        }
        HorizontalDivider(Modifier.padding(top = CommonUiDimens.spacingXs))
    }
}

/**
 * Only positive values get a "+" prefix; zero and negative values get no added sign.
 */
private fun signed(v: Double) = (if (v > 0) "+" else "") + formatThousandSeparator(v)

/**
 * Prefers the location whose kode is "TK", otherwise the first one. An empty list yields an empty
 * string.
 */
internal fun defaultLokasi(list: List<LokasiModel>) = (list.firstOrNull { it.kode == "TK" } ?: list.firstOrNull())?.kode ?: ""

/** An item line: its name, [detail] under the kode, the quantity typed, and its remove button. */
@Composable
internal fun StockLineRow(barang: v_BarangModel, detail: String, value: String, label: String, onValueChange: (String) -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Column(Modifier.weight(1f)) {
            Text(barang.nama ?: barang.kode, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text("${barang.kode} · $detail", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
        // The field holds the raw text, with a decimal keyboard and a fixed 110dp width so all
        // rows line up.
        CommonCompactOutlinedInput(value, onValueChange, label, Modifier.width(110.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        IconButton(onClick = onRemove, content = StockOpnameScreenComposableSingletons.cancelIcon)
    }
}

/** Top bar, the form and the history side by side (stacked in a narrow window; the form alone without [right]), and the snackbar. */
@Composable
internal fun StockScreenFrame(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    toast: ToastState,
    backIcon: (@Composable () -> Unit)? = null,
    left: @Composable ColumnScope.() -> Unit,
    right: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Each pane is a card filling the box that its weight gives it.
    @Composable
    fun Pane(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Box(modifier) {
        CommonSurfaceCard {
            Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), content = content)
        }
    }
    // The outer Box lets the snackbar overlay the panes rather than take layout space.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title, subtitle, onBack, backIcon)
            // Wide windows place the panes side by side, and narrow ones stack them. Both use
            // weights of 1.2 to 1, so the form takes 1.2/2.2, about 55%. Without right, the form
            // fills all the space.
            if (CommonUiDimens.isWideScreen()) Row(Modifier.fillMaxSize()) {
                Pane(Modifier.weight(1.2f), left)
                right?.let { Pane(Modifier.weight(1f), it) }
            } else Column(Modifier.fillMaxSize()) {
                Pane(Modifier.weight(1.2f), left)
                right?.let { Pane(Modifier.weight(1f), it) }
            }
        }
        // Over the history pane: a snackbar takes the clicks under it, and the save button must stay free.
        SnackbarHost(toast.host, Modifier.align(Alignment.BottomEnd).fillMaxWidth(0.45f)) { CustomToastSnackbar(it, toast.level) }
    }
}

@Composable
internal fun LokasiChips(label: String, lokasiList: List<LokasiModel>, selected: String, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // A fixed 56dp label width keeps the chips starting at the same place.
        Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(56.dp))
        lokasiList.forEach { l ->
            FilterChip(selected = l.kode == selected, onClick = { onSelect(l.kode) }, label = { Text("${l.kode} - ${l.nama ?: ""}") })
        }
    }
}

/**
 * The kode field: a scanner types the code like a keyboard and Enter adds the item (by kode or
 * barcode); the scan icon focuses the field, the search icon opens CariBarang.
 */
@Composable
internal fun BarangCodeInput(
    lokasi: String,
    toast: ToastState,
    qrCodeIcon: @Composable () -> Unit = StockOpnameScreenComposableSingletons.qrCodeIcon,
    searchIcon: @Composable () -> Unit = StockOpnameScreenComposableSingletons.searchIcon,
    onBarang: (v_BarangModel) -> Unit
) {
    // The field resolves a code only through this DAO's findBarang. The search dialog is the other
    // way in.
    val dao = remember { DatabaseHelper.getDatabase().stockTransaksiDao() }
    var kode by remember { mutableStateOf("") }
    var showCari by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    CommonCompactOutlinedInput(
        value = kode,
        onValueChange = { kode = it },
        label = "Kode / Barcode",
        placeholder = "Scan atau ketik kode, lalu Enter",
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown || (e.key != Key.Enter && e.key != Key.NumPadEnter)) return@onPreviewKeyEvent false
            // Trimming removes the spaces or whitespace a scanner or hand typing may add.
            val code = kode.trim()
            // Enter on an empty field does nothing but is still consumed.
            if (code.isNotEmpty()) {
                // A found item goes to onBarang; otherwise a toast names the code. The field
                // clears either way, so the next scan starts empty.
                dao.findBarang(code)?.let(onBarang) ?: toast.show("Barang $code tidak ditemukan", ToastLevel.Danger)
                kode = ""
            }
            // Returning true consumes Enter before the text field sees it, so the key does not
            // also reach the field.
            true
        },
        leadingIcon = { IconButton(onClick = { focus.requestFocus() }, content = qrCodeIcon) },
        trailingIcon = { IconButton(onClick = { showCari = true }, content = searchIcon) }
    )
    if (showCari) {
        CariBarangDialog(lokasi, onDismiss = { showCari = false }) {
            // An item picked in the dialog goes through the same onBarang as a scanned one, so the
            // caller's duplicate and merge rules still apply.
            onBarang(it)
            showCari = false
        }
    }
}
