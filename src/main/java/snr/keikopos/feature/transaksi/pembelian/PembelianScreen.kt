/*
 * Runs the purchase screen around a PembelianViewModel whose state drives almost everything shown.
 * The left pane shows the head, lokasi chips, import and label buttons, the cart and the save
 * button. The right pane lists the textile units with each item's price. Local state only tracks
 * the label dialog, the lines it prints and the selected unit. A save writes the purchase, keeps
 * its lines for labels and then offers to print them. The textile import moves through the view
 * model's picker and preview dialogs.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitListSheetItem
import snr.keikopos.feature.shared.UnitListSheetItemContentType
import snr.keikopos.feature.shared.UnitListSheetItemKey
import snr.keikopos.feature.transaksi.stock_opname.LokasiChips
import snr.keikopos.feature.transaksi.stock_opname.StockScreenFrame
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.rememberToast
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.BackHandler

/** A purchase: its head, the textile import, the cart and its units, labels and the save. */
@Composable
fun PembelianScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val session = LocalSessionManager.current
    val rs = LocalRepositorySwitcher.current
    // Remembered without keys, so the view model and its constructor's supplier, lokasi and number
    // reads happen once per visit. Its scope is this composition's and is cancelled when the
    // screen leaves.
    val vm = remember { PembelianViewModel(session, scope, rs) }
    val state = vm.state
    // Read once, so a lokasi added elsewhere shows only when the screen is entered again.
    val lokasiList = remember { rs.getLokasiRepository().getLokasiList() }
    val toast = rememberToast()
    val showBarcodeDialog = remember { mutableStateOf(false) }
    // The lines the label dialog prints: the saved lines after a save, or the current cart from
    // Cetak Barcode.
    var barcodeItems by remember { mutableStateOf(emptyList<BeliDetailModel>()) }
    // Index into textileUnits, -1 while none is selected.
    val selectedUnit = remember { mutableIntStateOf(-1) }
    // Escape closes an open dialog first; only with none open does it leave the screen.
    BackHandler {
        when {
            // Reads vm.state rather than the captured state, so the check uses the current flags.
            // If both import dialogs are open, the picker closes first.
            vm.state.showTextileImportPicker -> vm.closeTextileImportPicker()
            vm.state.showTextileImportPreview -> vm.closeTextileImportPreview()
            showBarcodeDialog.value -> showBarcodeDialog.value = false
            else -> onBack()
        }
    }

    // The view model's message shows once in the toast, then is taken.
    LaunchedEffect(state.toastMessage) {
        // Clearing the message to null makes the key change again, so the same text set twice
        // still shows twice.
        state.toastMessage?.let { toast.show(it, state.toastLevel); vm.state = vm.state.copy(toastMessage = null) }
    }

    fun save() {
        // An empty cart makes savePembelian return null, and save stops before any label prompt.
        barcodeItems = vm.savePembelian() ?: return
        // barcodeItems already holds the saved lines, so the prompt can print them after the cart
        // has been cleared. The current snackbar is dismissed first so the prompt is not queued
        // behind it.
        scope.launch {
            resetBarcodeEffect(vm)
            toast.level = ToastLevel.Success
            toast.host.currentSnackbarData?.dismiss()
            showBarcodePrompt(toast.host, showBarcodeDialog)
        }
    }

    StockScreenFrame("Pembelian", "Terima barang dari supplier", onBack, toast, left = {
        Text(
            "No: ${state.beliHead.noTrx ?: "-"} · Supplier: ${state.beliHead.nmSupp ?: "-"} · No SJ: ${state.noSj.ifBlank { "-" }}",
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold
        )
        LokasiChips("Lokasi", lokasiList, state.selectedLokasi ?: "") { vm.state = vm.state.copy(selectedLokasi = it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CommonCompactOutlinedButton("Export Template", vm::exportTextileTemplate)
            CommonCompactOutlinedButton("Import Textile", vm::startTextileImport)
            // Prints from the current cart, so an empty cart opens the dialog with zero items.
            CommonCompactOutlinedButton("Cetak Barcode", { barcodeItems = state.cartItems; showBarcodeDialog.value = true })
            if (state.isParsingTextileFile) CircularProgressIndicator(Modifier.size(20.dp))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(state.cartItems) { line ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(line.namaBarang ?: "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${line.kodeBarang} · Qty ${formatThousandSeparator(line.qty ?: 0.0)} × Rp ${formatThousandSeparator(line.hpp ?: 0.0)}",
                            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
                        )
                    }
                    Text("Rp ${formatThousandSeparator(line.subTotal ?: 0.0)}", fontWeight = FontWeight.Bold)
                }
            }
        }
        Button(onClick = ::save, modifier = Modifier.fillMaxWidth()) { Text("Simpan") }
    }, right = {
        Text("Unit Textile", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        val units = state.textileUnits
        val harga = remember(units) { units.map { it.kodeBarang }.distinct().associateWith { rs.barangRepository.getBarangByKode(it)?.harga ?: 0.0 } }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            // Keys rows by unit id so they keep their identity as the list changes.
            // UnitListSheetItem returns an item body that is then called with this scope and
            // index.
            items(units.size, key = UnitListSheetItemKey({ _, u -> (u as BarangUnitEntity).id }, units), contentType = UnitListSheetItemContentType(units)) { i ->
                UnitListSheetItem(units, AppState.isHardwareKeyboardAvailable(), { selectedUnit.intValue = units.indexOf(it) }, selectedUnit, harga[units[i].kodeBarang] ?: 0.0)(this, i)
            }
        }
    })

    if (state.showTextileImportPicker) {
        // Remembered inside the if, so the typed path is forgotten each time the picker closes.
        var path by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = vm::closeTextileImportPicker,
            title = { Text("Import Textile") },
            text = { CommonCompactOutlinedInput(path, { path = it }, "File CSV", Modifier.fillMaxWidth(), placeholder = "/path/template_import_textile.csv") },
            confirmButton = { TextButton({ vm.onTextileFilePicked(path.trim()) }) { Text("Buka") } },
            dismissButton = { TextButton(vm::closeTextileImportPicker) { Text("Batal") } }
        )
    }
    // The preview shows only when data exists and its flag is set.
    state.textileImportData?.takeIf { state.showTextileImportPreview }?.let { data ->
        AlertDialog(
            onDismissRequest = vm::closeTextileImportPreview,
            title = { Text("Preview Import Textile") },
            text = {
                Column {
                    Text("Supplier: ${data.supplier} · No DO: ${data.noDo}")
                    Text("${data.kodeBarang} - ${data.namaBarang} · Kode produksi: ${data.kodeProduksi}")
                    Text("Harga: ${formatThousandSeparator(data.harga)} · Diskon: ${formatThousandSeparator(data.diskon)}")
                    data.units.forEach { u ->
                        Text("${u.barcode.ifBlank { "-" }} · ${u.namaUnit} · Qty ${u.qty}" + (u.harga?.let { " · ${formatThousandSeparator(it)}" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(vm::applyTextileImport) { Text("Terapkan") } },
            dismissButton = { TextButton(vm::closeTextileImportPreview) { Text("Tutup") } }
        )
    }
    BarcodeLabelPrintDialog(
        showBarcodeDialog.value,
        { showBarcodeDialog.value = false },
        { showPrice, size ->
            toast.level = ToastLevel.Info
            // Prints barcodeItems as they are when printing is confirmed; the toast level is set
            // to Info first.
            scope.launch { printBarcodeLabels(barcodeItems, showPrice, size, toast.host, rs) }
        },
        barcodeItems.size,
        barcodeItems.joinToString { it.namaBarang ?: it.kodeBarang ?: "" },
        barcodeItems.joinToString { it.kodeBarang ?: "" },
        priceText = "Harga jual",
        isWideScreen = CommonUiDimens.isWideScreen()
    )
}
