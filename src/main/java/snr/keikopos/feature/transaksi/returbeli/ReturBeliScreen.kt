/*
 * Builds the purchase-return screen. A remembered view model holds the cart of purchase lines, and
 * each new cart list is mapped to ReturLine values and handed to ReturCartScreen, which the
 * sales-return screen reuses. ReturCartScreen owns the code input, the selectable list with its
 * Del and Ctrl+B keys, and the per-line batch dialog, while callers supply the per-line buttons
 * plus the add and delete callbacks. The chosen line and the picked batches are keyed by kode
 * rather than index, and are pruned whenever the line list changes. Picked batches stay in this
 * screen's state and are never passed to the view model.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.transaksi.stock_opname.BarangCodeInput
import snr.keikopos.feature.transaksi.stock_opname.StockScreenFrame
import snr.keikopos.feature.transaksi.stock_opname.defaultLokasi
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.rememberToast
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    // The view model lives only while this call stays in composition. A new one starts with an
    // empty cart.
    val viewModel = remember { ReturBeliViewModel() }
    // Each new list the view model publishes becomes state here, so a cart change recomposes and
    // rebuilds the lines below.
    val cart by viewModel.cartItems.collectAsState()
    val s = ReturBeliScreenComposableSingletons
    // Nulls are flattened for display: a null kode becomes an empty string, and a null qty or
    // subTotal becomes 0.0. Delete from the list goes through updateQty with null, which takes the
    // line out.
    ReturCartScreen(
        "Retur Beli", "Barang yang dikembalikan ke supplier", onBack, s.backIcon, s.qrCodeIcon, s.searchIcon, s.batchIcon,
        cart.map { ReturLine(it.kodeBarang ?: "", it.namaBarang, it.qty ?: 0.0, it.subTotal ?: 0.0) },
        viewModel::addBarang, { viewModel.updateQty(it, null) }
    ) { i, onBatch ->
        ReturBeliCartMinusButton(viewModel, i)()
        // The batch button receives onBatch, so clicking it opens the same dialog that Ctrl+B
        // opens.
        ReturTooltip(s.batchTooltip) { ReturBeliCartBatchButton(onBatch, i)() }
        // This button calls the same updateQty(i, null) path that the Del key reaches through
        // onDelete.
        ReturTooltip(s.deleteTooltip) { IconButton(onClick = { viewModel.updateQty(i, null) }, content = s.deleteIcon) }
    }
}

/** A cart line as a return screen shows it. */
internal data class ReturLine(val kode: String, val nama: String?, val qty: Double, val subTotal: Double)

/**
 * Anchors the tooltip above its content. Each call remembers its own tooltip state, so tooltips on
 * different rows open and close independently.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReturTooltip(tooltip: @Composable TooltipScope.() -> Unit, content: @Composable () -> Unit) =
    TooltipBox(TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above), tooltip, rememberTooltipState(), content = content)

/**
 * A return screen: the code field and the cart. A click chooses a line, and Del and Ctrl+B act on
 * it as its delete and batch buttons do; the batch chosen from the item's saved batches shows on
 * the line.
 */
@Composable
internal fun ReturCartScreen(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    qrCodeIcon: @Composable () -> Unit,
    searchIcon: @Composable () -> Unit,
    batchIcon: @Composable () -> Unit,
    lines: List<ReturLine>,
    onBarang: (v_BarangModel) -> Unit,
    onDelete: (Int) -> Unit,
    buttons: @Composable RowScope.(index: Int, onBatch: (Int) -> Unit) -> Unit
) {
    val db = remember { DatabaseHelper.getDatabase() }
    /**
     * Location is chosen once: the location with kode "TK", otherwise the first in the list. It is
     * not re-read while the screen stays composed.
     */
    val lokasi = remember { defaultLokasi(db.getAllLokasi()) }
    val toast = rememberToast()
    // The kode of the chosen line, so it stays chosen while lines above it go.
    var chosen by remember { mutableStateOf<String?>(null) }
    // The kode of the line whose batch dialog is open.
    var batchKode by remember { mutableStateOf<String?>(null) }
    /**
     * Maps an item kode to the batch number picked for it in the dialog.
     */
    val batches = remember { mutableStateMapOf<String, String>() }
    /**
     * Lets a click on a row move focus to the list, so the list's key handler receives Del and
     * Ctrl+B.
     */
    val listFocus = remember { FocusRequester() }
    /**
     * Turns a row index into that row's kode. An index past the end yields null, which leaves the
     * dialog closed.
     */
    val onBatch: (Int) -> Unit = { batchKode = lines.getOrNull(it)?.kode }
    /**
     * Back first closes an open batch dialog. Only when none is open does it leave the screen.
     */
    BackHandler { if (batchKode != null) batchKode = null else onBack() }
    // A line taken out drops its batch and its choice, so the item added again starts without them.
    LaunchedEffect(lines) {
        // Removing keys from this view removes the entries from the map. For example, with lines A
        // and B and a batch set on B, deleting B drops B's batch.
        batches.keys.retainAll(lines.map { it.kode }.toSet())
        // When the chosen line is gone, the choice clears, so Del and Ctrl+B do nothing until
        // another row is clicked.
        if (lines.none { it.kode == chosen }) chosen = null
    }

    /**
     * No right pane is given, so the frame shows the form alone.
     */
    StockScreenFrame(title, subtitle, onBack, toast, backIcon, left = {
        BarangCodeInput(lokasi, toast, qrCodeIcon, searchIcon, onBarang)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().onKeyEvent { e ->
            val i = lines.indexOfFirst { it.kode == chosen }
            when {
                // Key-up events, and any key while no line is chosen, return false so other
                // handlers still see them.
                e.type != KeyEventType.KeyDown || i < 0 -> false
                // The index is looked up from the chosen kode at the moment of the key press, so
                // it stays correct after earlier rows were removed.
                e.key == Key.Delete -> { onDelete(i); true }
                e.isCtrlPressed && e.key == Key.B -> { onBatch(i); true }
                else -> false
            }
        }.focusRequester(listFocus).focusable()) {
            // Keying by kode keeps each row's identity when lines above it go. The index i is the
            // row's current position, which the buttons receive.
            itemsIndexed(lines, key = { _, l -> l.kode }) { i, line ->
                Row(
                    Modifier.fillMaxWidth().background(if (line.kode == chosen) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .clickable { chosen = line.kode; listFocus.requestFocus() }.padding(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the kode when the item has no name.
                        Text(line.nama ?: line.kode, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${line.kode} · Qty ${formatThousandSeparator(line.qty)} · Sub total ${formatThousandSeparator(line.subTotal)}",
                            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
                        )
                        // The batch row appears only after a batch has been picked for this kode.
                        batches[line.kode]?.let {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                                batchIcon()
                                Text(it, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    // The caller's buttons get this row's index and the shared onBatch.
                    buttons(i, onBatch)
                }
            }
        }
    })
    /**
     * The saved batches are read once per kode, and only rows whose isDeleted is 0 are offered.
     */
    batchKode?.let { kode ->
        val saved = remember(kode) { db.batchStockDao().selectByBarang(kode).filter { it.isDeleted == 0 } }
        // Confirming stores the chosen batch number for this kode and closes the dialog.
        // Dismissing closes it with no change. The dialog opens on the current batch, or on an
        // empty value.
        BatchDialog(true, false, batches[kode] ?: "", "", saved, { noBatch, _ -> batches[kode] = noBatch; batchKode = null }, { batchKode = null })
    }
}
