package snr.keikopos.feature.master

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

// Puts the scanned barcode into the current barang, checks it, then closes the scanner.
private fun onBarcodeScanned(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>,
    checkBarang: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    barcode: String
) {
    // The barcode is stored before the check is launched, so checkBarang sees the new barcode
    // while every other field is kept.
    val b = barang.value.copy(barcode = barcode)
    barang.value = b
    scope.launch {
        checkBarang()
        // Focus moves only after checkBarang finishes.
        focusNama.requestFocus() // fokus ke Nama Barang
    }
    // The scanner closes at once, without waiting for checkBarang, because launch returns before
    // the coroutine runs.
    showScanner.value = false

}
private fun printBarangLabel(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>,
    snackbarHostState: SnackbarHostState,
    showPrice: Boolean,
    labelSize: LabelSize
) {
    val printer = BarcodeLabelPrinter()
    // A missing nama falls back to the kode, and a missing harga prints as 0.0.
    printer.printLabelsFromBarang(
        barang.value.kode,
        barang.value.nama ?: barang.value.kode,
        barang.value.harga ?: 0.0,
        showPrice,
        labelSize
    )
    // showSnackbar suspends, so it needs its own coroutine. It is launched only after the print
    // call returns.
    scope.launch {
        snackbarHostState.showSnackbar("Label dicetak")
    }
}

@Composable
private fun recallBarangScreen(onBack: () -> Unit, onResult: (BarangModel) -> Unit, initialKode: String?, initialNama: String?, initialHpp: Double?, initialSatuan: String?, initialBarcode: String?, showList: Boolean){
    BarangScreen(
        onBack,
        onResult = onResult, // Teruskan data barang ke parent
        initialKode = initialKode,
        initialNama = initialNama,
        initialHpp = initialHpp,
        initialSatuan = initialSatuan,
        initialBarcode = initialBarcode,
        showList = showList,
    )
}

private fun onSearchChange(searchBarangText: MutableState<String>, it: String) {
    searchBarangText.value = it
}

private fun LazyListScope.barangListItems(
    filteredBarang: MutableState<List<v_BarangModel>>,
    onSelectBarang: (v_BarangModel) -> Unit,
    currentTipeUsaha: String,
    stockMap: MutableState<Map<String,Double>>,
    farmasiMap: MutableState<Map<String,Double>>
) {
    val items = filteredBarang.value
    // Each row reads the current stock and farmasi maps when it is composed.
    items(items) { barangItem ->
        BarangListItem(
            barang = barangItem,
            tipeUsaha = currentTipeUsaha,
            stockMap = stockMap.value,
            farmasiMap = farmasiMap.value,
            onClick = { onSelectBarang(barangItem) }
        )
    }
    // Placeholder row when no barang matches the search
    if (filteredBarang.value.isEmpty()) {
        item {
            Text("Tidak ada barang")
        }
    }
}
