/*
 * Shows a dialog for choosing or typing a batch number and expiry date. It holds its own search
 * text, expiry text and highlighted row index, which start from the current values passed in. In
 * purchase mode (isPembelian true) it shows two plain inputs, and Enter moves from the batch field
 * to the date field and then confirms. Otherwise it filters availableBatches by the typed text and
 * lists the matches with stock and expiry badges, highlighting an exact number match; Enter
 * confirms a single match or the typed text. Every confirmation goes through onSelect, and hiding
 * the dialog is left to the caller through show.
 */
package snr.keikopos.feature.transaksi.batch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDateInput
import snr.keikopos.global.formatThousandSeparator

/**
 * The dialog never changes show itself, so the caller must clear show inside onSelect or
 * onDismiss. The scan icon appears only when onScanBarcode is non-null.
 */
@Composable
fun BatchDialog(
    show: Boolean,
    isPembelian: Boolean,
    currentNoBatch: String,
    currentTglExpired: String,
    availableBatches: List<BatchStockEntity>,
    onSelect: (noBatch: String, tglExpired: String?) -> Unit,
    onDismiss: () -> Unit,
    onScanBarcode: (() -> Unit)? = null
) {
    // Returning before any remember call drops all local state while the dialog is hidden. Each
    // reopening therefore seeds the fields again from currentNoBatch and currentTglExpired.
    if (!show) return

    // These remember calls have no keys, so changes to currentNoBatch or currentTglExpired while
    // the dialog stays open are not picked up.
    var searchText by remember { mutableStateOf(currentNoBatch) }
    var tglExpired by remember { mutableStateOf(currentTglExpired) }
    // -1 means no row is highlighted. Any other value is a position in filteredBatches, not in
    // availableBatches.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    val noBatchFocus = remember { FocusRequester() }
    val tglExpiredFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // This list is recomputed only when the search text or the source list changes, and a blank
    // search shows everything. A row matches on a case-insensitive substring of noBatch or
    // tglExpired, so typing "2025" also lists a batch whose expiry is "2025-06-30".
    val filteredBatches = remember(searchText, availableBatches) {
        if (searchText.isBlank()) availableBatches
        else availableBatches.filter {
            it.noBatch.contains(searchText, ignoreCase = true) ||
            (it.tglExpired?.contains(searchText, ignoreCase = true) == true)
        }
    }

    // Unlike the filter, this lookup needs an exact, case-sensitive noBatch match. On a match it
    // overwrites the typed expiry with the batch's own expiry, turning null into "". Example: with
    // batches "A1" and "A12", typing "A1" lists both rows and highlights index 0.
    LaunchedEffect(searchText, availableBatches) {
        val existing = availableBatches.firstOrNull { it.noBatch == searchText }
        if (existing != null) {
            tglExpired = existing.tglExpired ?: ""
            // The index is a position in the shown (filtered) list.
            selectedIndex = filteredBatches.indexOf(existing)
        } else {
            selectedIndex = -1
        }
    }

    // Scrolls so the highlighted card is visible, both after typing an exact number and after a
    // card click.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) listState.animateScrollToItem(selectedIndex)
    }

    // This only runs while the dialog is shown, once per opening. The 200 ms wait gives the dialog
    // content time to compose and attach noBatchFocus to its field before focus is requested. Both
    // modes attach noBatchFocus to their first input.
    LaunchedEffect(show) {
        if (show) {
            delay(200)
            noBatchFocus.requestFocus()
        }
    }

    // Both an outside dismiss and the Batal button call onDismiss. Pilih passes the raw search
    // text and tglExpired to onSelect, blanks included, without checking them against
    // availableBatches.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Batch / Expired", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (onScanBarcode != null) {
                    IconButton(onClick = onScanBarcode, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.QrCodeScanner, "Scan Barcode")
                    }
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Purchase mode shows no list, because the batch being entered is assumed to be
                // new.
                if (isPembelian) {
                    Text("Masukkan nomor batch dan tanggal expired:", style = MaterialTheme.typography.bodySmall)
                    CommonCompactOutlinedInput(
                        value = searchText,
                        onValueChange = { searchText = it },
                        label = "No Batch",
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(noBatchFocus)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only KeyDown is handled, so one press does not act twice on down
                                // and up. Returning true consumes Enter so the field does not
                                // receive it, and focus jumps to the date input.
                                if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                                    tglExpiredFocus.requestFocus(); true
                                } else false
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(
                            onNext = { tglExpiredFocus.requestFocus() }
                        )
                    )
                    CommonDateInput(
                        value = tglExpired,
                        onValueChange = { tglExpired = it },
                        label = "Expired (yyyy-MM-dd)",
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(tglExpiredFocus)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
                                    // Here a blank expiry is passed as "" rather than null, unlike
                                    // the Enter handling in the search mode below.
                                    onSelect(searchText, tglExpired); true
                                } else false
                            }
                    )
                } else {
                    // Search mode for picking an existing batch, typically by scanning, with typed
                    // new numbers still allowed.
                    Text("Scan barcode atau ketik nomor batch:", style = MaterialTheme.typography.bodySmall)
                    CommonCompactOutlinedInput(
                        value = searchText,
                        onValueChange = { searchText = it },
                        label = "Cari / Scan Batch",
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(noBatchFocus)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                val kc = event.key
                                if (kc == Key.Enter || kc == Key.NumPadEnter) {
                                    // Exactly one match confirms that batch's own number and
                                    // expiry, even when the text is only part of it; typing "12"
                                    // with only "B120" listed selects "B120". Otherwise, non-blank
                                    // text is confirmed as typed, with a blank expiry sent as
                                    // null. Blank text with zero or several matches does nothing,
                                    // but the key is still consumed.
                                    if (filteredBatches.size == 1) {
                                        onSelect(filteredBatches[0].noBatch, filteredBatches[0].tglExpired)
                                    } else if (searchText.isNotBlank()) {
                                        onSelect(searchText, tglExpired.ifBlank { null })
                                    }
                                    true
                                } else false
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
                    )
                    // The list appears only when something matches. With no matches, a hint is
                    // shown only if something has been typed.
                    if (filteredBatches.isNotEmpty()) {
                        Text("${filteredBatches.size} batch tersedia", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 200.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Clicking a card does not confirm. It copies the card's number and
                            // expiry into the fields, and the effect above then highlights it.
                            // Confirming takes Pilih or Enter, and with one match left Enter picks
                            // it.
                            itemsIndexed(filteredBatches) { index, batch ->
                                val isSelected = index == selectedIndex
                                Card(
                                    onClick = {
                                        searchText = batch.noBatch
                                        tglExpired = batch.tglExpired ?: ""
                                    },
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (isSelected)
                                            MaterialTheme.colorScheme.primaryContainer
                                        else
                                            MaterialTheme.colorScheme.surface
                                    ),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(batch.noBatch, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                            // The low-stock badge covers stock from 1 to 5 only.
                                            // Zero or negative stock shows no badge.
                                            if (batch.stok <= 5 && batch.stok > 0) {
                                                Surface(color = MaterialTheme.colorScheme.errorContainer, shape = RoundedCornerShape(4.dp)) {
                                                    Text("Hampir Habis", modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                                                }
                                            }
                                        }
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Only the remaining stock goes through
                                            // formatThousandSeparator; stokAwal is printed as is.
                                            Text("Sisa: ${formatThousandSeparator(batch.stok)}/${batch.stokAwal}", style = MaterialTheme.typography.labelSmall)
                                            // Blank and null expiries both hide the expiry badge.
                                            if (!batch.tglExpired.isNullOrBlank()) {
                                                Surface(
                                                    color = MaterialTheme.colorScheme.secondaryContainer,
                                                    shape = RoundedCornerShape(4.dp)
                                                ) {
                                                    Text(
                                                        "Exp: ${batch.tglExpired}",
                                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = MaterialTheme.colorScheme.onSecondaryContainer
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (searchText.isNotBlank()) {
                        // This hint appears only when the typed text matches no batch and the list
                        // is hidden.
                        Text(
                            "Batch tidak ditemukan. Ketik nomor batch baru atau scan.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSelect(searchText, tglExpired) }) { Text("Pilih") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Batal") }
        }
    )
}
