package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

@Composable
fun BarangScreen(
    onBack: () -> Unit,
    onResult: ((v_BarangModel) -> Unit)? = null,
    initialKode: String? = null,
    initialNama: String? = null,
    initialHpp: Double? = null,
    initialSatuan: String? = null,
    initialBarcode: String? = null,
    showList: Boolean = true
) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }
    val barangRepo = repositorySwitcher.getBarangRepository()
    val jenisRepo = repositorySwitcher.getJenisRepository()
    val lokasiRepo = repositorySwitcher.getLokasiRepository()
    val supplierRepo = repositorySwitcher.getSupplierRepository()
    val focusManager = LocalFocusManager.current
    var listJenis by remember { mutableStateOf(listOf<JenisModel>()) }
    var listLokasi by remember { mutableStateOf(listOf<LokasiModel>()) }
    var listSupplier by remember { mutableStateOf(listOf<SupplierModel>()) }
    var listBarang by remember { mutableStateOf(listOf<v_BarangModel>()) }
    var filteredBarang by remember { mutableStateOf(listOf<v_BarangModel>()) }
    var stockMap by remember { mutableStateOf(mapOf<String, Double>()) }
    var farmasiMap by remember { mutableStateOf(mapOf<String, BarangFarmasiEntity>()) }
    var searchBarangText by remember { mutableStateOf("") }
    val currentPerusahaan = sessionManager.getCurrentPerusahaan()
    val currentTipeUsaha = currentPerusahaan?.tipeUsaha
    var farmasiKategori by remember { mutableStateOf<String?>(null) }
    var farmasiBentuk by remember { mutableStateOf<String?>(null) }
    var farmasiIndikasi by remember { mutableStateOf("") }
    var farmasiKomposisi by remember { mutableStateOf("") }
    var farmasiDosis by remember { mutableStateOf("") }
    var farmasiAturanPakai by remember { mutableStateOf("") }
    var farmasiNoRegBpom by remember { mutableStateOf("") }
    var farmasiHet by remember { mutableStateOf("") }
    var farmasiKemasan by remember { mutableStateOf<String?>(null) }
    // Keyed on initialKode, so a different initial code rebuilds the form state. Satuan falls back
    // to "PCS" when none is given.
    var barang by remember(initialKode) { mutableStateOf(BarangModel(id = "", kode = initialKode ?: "", nama = initialNama ?: "", satuan = initialSatuan ?: "PCS", hpp = initialHpp)) }
    var lokasi by remember { mutableStateOf("TK") }
    var jenisSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var supplierSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var stokAwal by remember { mutableDoubleStateOf(0.0) }
    var batchNoBatch by remember { mutableStateOf("") }
    var batchTglExpired by remember { mutableStateOf("") }
    var batchStok by remember { mutableDoubleStateOf(0.0) }
    var isEdit by remember { mutableStateOf(false) }
    var isLoadingNum by remember { mutableStateOf(false) }
    var showCariDialog by remember { mutableStateOf(false) }
    var showAddJenisModal by remember { mutableStateOf(false) }
    var showMultiPrice by remember { mutableStateOf(false) }
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showVarian by remember { mutableStateOf(false) }
    var showUnit by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf("") }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val closeAddJenis: () -> Unit = remember {
        {
            showAddJenisModal = false
        }
    }
    val focusJenis = remember { FocusRequester() }
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusDisc = remember { FocusRequester() }
    val focusHPP = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusHargaGrosir = remember { FocusRequester() }
    val focusHargaSpecial = remember { FocusRequester() }
    val focusStok = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val focusSimpan = remember { FocusRequester() }
    var showAdditionalPrices by remember { mutableStateOf(false) }
    var customerTypes by remember { mutableStateOf(listOf<CustomerTypeEntity>()) }
    var additionalPrices by remember { mutableStateOf(mapOf<String, Double>()) }
    // The search sheet is only used on narrow screens, so only there does choosing an item close
    // it.
    val onSelectBarang: (v_BarangModel) -> Unit = { v ->
        barang = v.toModel()
        isEdit = true
        if (!isWideScreen) {
            scope.launch { sheetState.hide() }
            showCariDialog = false
        }
        focusNama.requestFocus()
    }
    // Clears the form back to a new item in the default location and moves focus to the jenis
    // field for the next entry.
    val resetBarang: () -> Unit = {
        isEdit = false
        barang = BarangModel(id = "", kode = "", nama = "", satuan = "PCS")
        lokasi = "TK"
        stokAwal = 0.0
        farmasiKategori = null
        farmasiBentuk = null
        farmasiIndikasi = ""
        farmasiKomposisi = ""
        farmasiDosis = ""
        farmasiAturanPakai = ""
        farmasiNoRegBpom = ""
        farmasiHet = ""
        farmasiKemasan = null
        focusJenis.requestFocus()
    }
    val loadMasters = suspend {
        try {
            // Jenis are sorted by kode, so the default picked below is the lowest code.
            listJenis = jenisRepo.getJenisList().map { JenisModel(it.id, it.kode, it.nama) }.sortedBy { it.kode }
            listLokasi = lokasiRepo.getLokasiList().map { LokasiModel(it.id, it.kode, it.nama) }
            listSupplier = supplierRepo.getSupplierList().map { SupplierModel(it.id, it.kode, it.nama) }
            // Lokasi starts as "TK", so the first master location is only used when lokasi has
            // been emptied.
            if (listLokasi.isNotEmpty() && lokasi.isEmpty()) lokasi = listLokasi.first().kode
            // A jenis is preselected only when the item has none, giving getNum a prefix to work
            // with.
            if (listJenis.isNotEmpty() && barang.jenis.isNullOrEmpty()) barang = barang.copy(jenis = listJenis.first().kode)
        } catch (e: Exception) { println("Error loading masters: ${e.message}") }
    }
    val loadBarangList = suspend {
        listBarang = barangRepo.getVBarangList()
    }
    val getNum: suspend () -> Unit = {
        if (barang.jenis.isNullOrEmpty()) {
            toastLevel = ToastLevel.Warning
            snackbarHostState.showSnackbar("Pilih Jenis terlebih dahulu")
        } else {
            isLoadingNum = true
            try {
                // New kode = jenis + yyMM + 3-digit running number
                val prefix = barang.jenis!!
                val now = LocalDate.now()
                // Two-digit year followed by a two-digit month, so the running number restarts
                // under a new prefix each month.
                val yyMM = now.year.toString().takeLast(2) + now.monthValue.toString().padStart(2, '0')
                val kodePrefix = prefix + yyMM
                val rawList = barangRepo.getVBarangList()
                val filtered = rawList.filter { it.kode.startsWith(kodePrefix) }
                var maxSeq = 0
                if (filtered.isNotEmpty()) {
                    // Codes whose remainder after the prefix is not purely numeric are skipped by
                    // toIntOrNull rather than failing the whole count.
                    val numericParts = filtered.mapNotNull { it.kode.substring(kodePrefix.length).toIntOrNull() }
                    if (numericParts.isNotEmpty()) maxSeq = numericParts.max()
                }
                maxSeq++
                val newKode = kodePrefix + maxSeq.toString().padStart(3, '0')
                barang = barang.copy(kode = newKode)
                // If the generated code already exists, the form switches to editing that record
                // instead of creating a duplicate.
                val data = barangRepo.getVBarangByKode(newKode)
                if (data != null) {
                    onSelectBarang(data)
                    isEdit = true
                } else {
                    isEdit = false
                }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error GetNum: ${e.message}")
            } finally {
                isLoadingNum = false
            }
        }
    }
    // An empty kode is never looked up. A hit loads the record for editing, while a miss keeps the
    // typed kode and treats the form as a new item. Lookup errors are only printed.
    val checkBarang = suspend {
        if (barang.kode.isNotEmpty()) {
            try {
                val data = barangRepo.getVBarangByKode(barang.kode)
                if (data != null) {
                    barang = data.toModel()
                    isEdit = true
                } else {
                    isEdit = false
                }
            } catch (e: Exception) { println("Error checking barang: ${e.message}") }
        }
    }
    val saveBarang: suspend () -> Unit = {
        if (barang.kode.isEmpty() || barang.nama.isNullOrEmpty()) {
            toastLevel = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Kode dan Nama wajib diisi") }
        } else {
            // Lokasi, opening stock and the company's business type are passed with the item. The
            // outcome type decides the toast, the upgrade dialog or a reset of the form.
            when (val result = barangRepo.saveBarangGrid(barang, lokasi, stokAwal, currentTipeUsaha)) {
                is StrukResult.Success -> {
                    toastLevel = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("Barang berhasil disimpan: ${result.message}") }
                    // The saved row must be read back by kode before resetBarang runs, because the
                    // reset replaces barang and clears its kode.
                    barangRepo.getVBarangByKode(barang.kode)?.let { onResult?.invoke(it) }
                    resetBarang()
                    scope.launch { loadBarangList() }
                }
                is StrukResult.DuplicateError -> {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar(result.message) }
                }
                is StrukResult.UpgradeRequired -> {
                    upgradeMessage = result.message
                    showUpgradeDialog = true
                }
                is StrukResult.Error -> {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error: ${result.message}") }
                }
                else -> {}
            }
        }
    }
    val deleteBarang = suspend {
        try {
            // Deletion needs a loaded existing record. In create mode this does nothing and shows
            // no message.
            if (isEdit) {
                barangRepo.deleteBarang(barang.id)
                toastLevel = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Barang dihapus") }
                resetBarang()
                scope.launch { loadBarangList() }
            }
        } catch (e: Exception) {
            toastLevel = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error: ${e.message}") }
        }
    }
    // Masters and the item list are loaded before any initial lookup, so the code-to-name fields
    // have data to resolve against.
    LaunchedEffect(Unit) {
        loadMasters()
        loadBarangList()
        delay(100)
        // A passed-in code is looked up first. Without one, the jenis field takes focus only when
        // a hardware keyboard is present.
        if (!initialKode.isNullOrEmpty()) {
            scope.launch {
                checkBarang()
                focusNama.requestFocus()
            }
        } else if (AppState.isHardwareKeyboardAvailable()) { 
            focusJenis.requestFocus() 
        }
    }
    LaunchedEffect(barang.kode, isEdit) {
        if (barang.kode.isNotEmpty() && isEdit) scope.launch { }
    }
    // The text is replaced only when it differs, since assigning a new TextFieldValue also resets
    // the cursor and selection.
    LaunchedEffect(barang.jenis, listJenis) {
        val selected = listJenis.find { it.kode == barang.jenis }
        if (selected != null && jenisSearchValue.text != (selected.nama ?: "")) {
            jenisSearchValue = TextFieldValue(selected.nama ?: "")
        }
    }
    LaunchedEffect(barang.supplier, listSupplier) {
        val selected = listSupplier.find { it.kode == barang.supplier }
        if (selected != null && supplierSearchValue.text != (selected.nama ?: "")) {
            supplierSearchValue = TextFieldValue(selected.nama ?: "")
        }
    }
    // Filtering runs off the main thread. A change in the search text or the list restarts the
    // effect and cancels the previous pass. Blank text shows the whole list, and a null nama never
    // matches.
    LaunchedEffect(searchBarangText, listBarang) {
        withContext(Dispatchers.Default) {
            filteredBarang = if (searchBarangText.isBlank()) listBarang else listBarang.filter { v ->
                v.kode.contains(searchBarangText, ignoreCase = true) || v.nama?.contains(searchBarangText, ignoreCase = true) == true
            }
        }
    }
    // The bottom-sheet list appears only on narrow screens and only when showList is enabled.
    BarangSearchSheet(showCariDialog && !isWideScreen && showList, { showCariDialog = false }, sheetState) {
        LazyColumn {
            items(filteredBarang) { item ->
                Text(text = "${item.kode} - ${item.nama}", modifier = Modifier.fillMaxWidth().clickable { onSelectBarang(item) }.padding(8.dp))
            }
        }
    }
    // Masters are reloaded before the new jenis is selected, so its name can be found in listJenis
    // for the field label.
    BarangAddJenisModal(showAddJenisModal, { closeAddJenis() }, { jenis: JenisModel ->
        scope.launch {
            loadMasters()
            barang = barang.copy(jenis = jenis.kode)
            closeAddJenis()
        }
    })
    BarangMultiPriceDialog(showMultiPrice, isWideScreen, sheetState, barang.kode, barang.harga ?: 0.0, { showMultiPrice = false })
    // Only the resulting price is used. The first value from the calculator is ignored.
    BarangCalcHargaDialog(showCalcHarga, isWideScreen, sheetState, { showCalcHarga = false }, { _: Double, harga: Double ->
        barang = barang.copy(harga = harga)
        showCalcHarga = false
        focusHarga.requestFocus()
    })
    BarangCalcPPNDialog(showCalcPPN, isWideScreen, sheetState, { showCalcPPN = false }, { _: Double, harga: Double ->
        barang = barang.copy(harga = harga)
        showCalcPPN = false
        focusHarga.requestFocus()
    })
    BarangUpgradeDialog(showUpgradeDialog, isWideScreen, sheetState, upgradeMessage, {
        showUpgradeDialog = false
        scope.launch { snackbarHostState.showSnackbar("Silakan hubungi admin untuk upgrade") }
    }, { showUpgradeDialog = false })
    // While a calculator, search or multi-price dialog is open, keys are passed through so that
    // dialog receives them.
    val modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
        if (showCalcHarga || showCalcPPN || showCariDialog || showMultiPrice) {
            return@onPreviewKeyEvent false
        }
        // Only key-down is acted on, so each shortcut fires once per press. Escape or Back leaves
        // the screen, Ctrl+H and Ctrl+P open the price and PPN calculators, and Ctrl+N starts a
        // new item.
        if (event.type == KeyEventType.KeyDown) {
            when {
                event.key == Key.Escape || event.key == Key.Back -> { onBack(); true }
                event.isCtrlPressed && event.key == Key.H -> { focusManager.clearFocus(); showCalcHarga = true; true }
                event.isCtrlPressed && event.key == Key.P -> { focusManager.clearFocus(); showCalcPPN = true; true }
                event.isCtrlPressed && event.key == Key.N -> { resetBarang(); true }
                else -> false
            }
        } else {
            false
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CommonTopAppBar(title = "Data Barang", subtitle = "Kelola data barang/produk", onBack = onBack)
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(if (isWideScreen) 0.45f else 1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(modifier = Modifier.fillMaxWidth(if (isWideScreen) 1f else CommonUiDimens.screenContentWidthFraction).align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.Center) {
                    CommonSurfaceCard {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp).background(Color(0xFFD32F2F))) {
                                BarangText(text = "Informasi Barang", isBold = true, modifier = Modifier.padding(2.dp, 5.dp))
                                Spacer(modifier = Modifier.weight(1f))
                                BarangButton(text = "+ Add", onClick = { showAddJenisModal = true }, shape = RoundedCornerShape(6.dp))
                            }
                            BarangMultiInputDialog(initialText = barang.jenis ?: "", modifier = Modifier.padding(horizontal = 2.dp).fillMaxWidth(), onSelected = { kode -> barang = barang.copy(jenis = kode) }, listObject = listJenis)
                            BarangMultiInputDialog(modifier = Modifier.padding(horizontal = 2.dp).fillMaxWidth(), initialText = barang.supplier ?: "", labelText = "Supplier", placeholderText = "Cari supplier...", onSelected = { kode -> barang = barang.copy(supplier = kode) }, listObject = listSupplier)
                            BarangRadioButton("Lokasi", Modifier.weight(1f).padding(horizontal = 2.dp).fillMaxWidth(), lokasi, "TK", "Toko", onSelect = { lokasi = "TK" }, isBold = true)
                            BarangRadioButton("Lokasi", Modifier.weight(1f).padding(horizontal = 2.dp).fillMaxWidth(), lokasi, "GD", "Gudang", onSelect = { lokasi = "GD" }, isBold = true)
                        }
                    }
                }
            }
        }
        if (showScanner) {
            // A scanned code replaces kode and is looked up immediately, loading the existing
            // record if one matches.
            ScannerDialog({ showScanner = false }, { code: String ->
                showScanner = false
                barang = barang.copy(kode = code)
                scope.launch {
                    checkBarang()
                    focusNama.requestFocus()
                }
            })
        }
        BarcodeLabelPrintDialog(
            showBarcodeDialog,
            { showBarcodeDialog = false },
            { _: Boolean, _: LabelSize -> scope.launch { snackbarHostState.showSnackbar("Mencetak label ${barang.kode}") } },
            1,
            barang.nama ?: barang.kode,
            barcode = barang.kode,
            priceText = if ((barang.harga ?: 0.0) > 0.0) "Rp" + formatDecimal(barang.harga ?: 0.0, 0) else "",
            isWideScreen = isWideScreen
        )
        BarangVarianSheet(showVarian, { showVarian = false }, barang.kode, snackbarHostState)
        BarangUnitSheet(showUnit, { showUnit = false }, barang.kode, snackbarHostState)
    }
}
