/*
 * Builds the item master screen, where a form creates or edits one BarangModel and a searchable
 * list of saved items appears beside it on wide windows or in a bottom sheet on narrow ones. The
 * main BarangScreen remembers all form state and passes its MutableState holders to small
 * top-level helpers, which read and write that state directly. On entry it loads the master lists
 * and the items. A LaunchedEffect keyed on kode, isEdit and lokasi then fills stock, batches,
 * customer-type prices and, for APOTEK, pharmacy data of a saved item. A smaller BarangScreen
 * overload offers only jenis and nama input with the list and calculators.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.collections.zip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toProperCase
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

/**
 * Main entry of the item form. initialKode, initialNama, initialHpp, initialSatuan and
 * initialBarcode prefill a new item, and a non-empty initialKode is also looked up on start, so an
 * existing item opens in edit mode. When onResult is given, it receives the stored row after each
 * successful save. showList false hides both the side list and the search sheet.
 */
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
    // Coroutine scope tied to this composition; snackbars, sheet hiding and database work launched
    // here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a State object as well as a delegated value, because BarangActionButtons and
    // barangListSection take the holder and read it themselves.
    val isWideScreenState = AppState.isWideScreenState()
    val isWideScreen by isWideScreenState
    val snackbarHostState = remember { SnackbarHostState() }
    // The toast level is set just before each showSnackbar call, and SnackbarContent reads it when
    // the message is drawn, so a level and its message must be set together.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }
    var toastLevel by toastLevelState
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // All four repositories come from LocalRepositorySwitcher; barangRepository is read as a
    // property while the other three come from getters.
    val barangRepo = repositorySwitcher.barangRepository
    val jenisRepo = repositorySwitcher.getJenisRepository()
    val lokasiRepo = repositorySwitcher.getLokasiRepository()
    val supplierRepo = repositorySwitcher.getSupplierRepository()
    val focusManager = LocalFocusManager.current
    var listJenis by remember { mutableStateOf(listOf<JenisModel>()) }
    var listLokasi by remember { mutableStateOf(listOf<LokasiModel>()) }
    var listSupplier by remember { mutableStateOf(listOf<SupplierModel>()) }
    val listBarangState = remember { mutableStateOf(listOf<v_BarangModel>()) }
    var listBarang by listBarangState
    val filteredBarangState = remember { mutableStateOf(listOf<v_BarangModel>()) }
    // Per-location stock for each listed item, keyed by kode, filled by loadBarangList together
    // with the item list and read by every list row.
    val stockMapState = remember { mutableStateOf(mapOf<String, List<StockPerLokasi>>()) }
    // Pharmacy details of listed items, keyed by kode; rows look items up here, so an item without
    // an entry simply shows no pharmacy data.
    val farmasiMapState = remember { mutableStateOf(mapOf<String, BarangFarmasiEntity>()) }
    val searchBarangTextState = remember { mutableStateOf("") }
    var searchBarangText by searchBarangTextState
    // Read on every recomposition. A tipeUsaha equal to APOTEK turns on the pharmacy fields, the
    // batch row and the pharmacy row on save, and a null company is passed on as an empty
    // tipeUsaha.
    val currentPerusahaan = sessionManager.getCurrentPerusahaan()
    val currentTipeUsaha = currentPerusahaan?.tipeUsaha
    // Pharmacy fields are held apart from BarangModel: dropdown choices as nullable codes, free
    // text as strings, and HET as the typed text that saveBarang parses only when saving.
    val farmasiKategoriState = remember { mutableStateOf<String?>(null) }
    var farmasiKategori by farmasiKategoriState
    val farmasiBentukState = remember { mutableStateOf<String?>(null) }
    var farmasiBentuk by farmasiBentukState
    val farmasiIndikasiState = remember { mutableStateOf("") }
    var farmasiIndikasi by farmasiIndikasiState
    val farmasiKomposisiState = remember { mutableStateOf("") }
    var farmasiKomposisi by farmasiKomposisiState
    val farmasiDosisState = remember { mutableStateOf("") }
    var farmasiDosis by farmasiDosisState
    val farmasiAturanPakaiState = remember { mutableStateOf("") }
    var farmasiAturanPakai by farmasiAturanPakaiState
    val farmasiNoRegBpomState = remember { mutableStateOf("") }
    var farmasiNoRegBpom by farmasiNoRegBpomState
    val farmasiHetState = remember { mutableStateOf("") }
    var farmasiHet by farmasiHetState
    val farmasiKemasanState = remember { mutableStateOf<String?>(null) }
    var farmasiKemasan by farmasiKemasanState
    // Keyed on initialKode, so a caller passing a different kode gets a freshly prefilled model;
    // id stays empty for a new item and satuan falls back to PCS.
    val barangState = remember(initialKode) { mutableStateOf(BarangModel(id = "", kode = initialKode ?: "", nama = initialNama ?: "", satuan = initialSatuan ?: "PCS", hpp = initialHpp, barcode = initialBarcode)) }
    var barang by barangState
    // Starts as TK, one of the two codes the Toko and Gudang radio buttons set, so the
    // first-lokasi fallback in loadMasters only applies if something has emptied it.
    val lokasiState = remember { mutableStateOf("TK") }
    var lokasi by lokasiState
    // Text of the jenis and supplier names; the LaunchedEffects keyed on barang.jenis and
    // barang.supplier keep them equal to the selected entry's nama.
    var jenisSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    var supplierSearchValue by remember { mutableStateOf(TextFieldValue("")) }
    // Opening stock for the chosen lokasi; 0.0 means none and is shown as an empty field.
    val stokAwalState = remember { mutableDoubleStateOf(0.0) }
    var stokAwal by stokAwalState
    // Batch number, expiry text and batch stock of the item. They are filled from stored data when
    // editing, chosen through BatchDialog, and handed to saveBarang.
    val batchNoBatchState = remember { mutableStateOf("") }
    var batchNoBatch by batchNoBatchState
    val batchTglExpiredState = remember { mutableStateOf("") }
    var batchTglExpired by batchTglExpiredState
    val batchStokState = remember { mutableDoubleStateOf(0.0) }
    var batchStok by batchStokState
    // True while the form shows a saved item: the kode field becomes read-only, the edit-only
    // buttons appear and the detail-loading LaunchedEffect runs.
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState
    // Disables the automatic kode button while getNum runs, so a second press cannot start another
    // run before the first has written its kode.
    var isLoadingNum by remember { mutableStateOf(false) }
    val showCariDialogState = remember { mutableStateOf(false) }
    var showCariDialog by showCariDialogState
    var showAddJenisModal by remember { mutableStateOf(false) }
    var showMultiPrice by remember { mutableStateOf(false) }
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN by remember { mutableStateOf(false) }
    var showVarian by remember { mutableStateOf(false) }
    var showUnit by remember { mutableStateOf(false) }
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    var showBarcodeDialog by remember { mutableStateOf(false) }
    val showUpgradeDialogState = remember { mutableStateOf(false) }
    var showUpgradeDialog by showUpgradeDialogState
    val upgradeMessageState = remember { mutableStateOf("") }
    var upgradeMessage by upgradeMessageState
    // One sheet state shared by the search sheet and the calculator, multi-price and upgrade
    // dialogs; skipPartiallyExpanded makes each of them open fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered once; it writes through the delegated state, so the same lambda stays valid
    // across recompositions.
    val closeAddJenis: () -> Unit = remember {
        {
            showAddJenisModal = false
        }
    }
    // Focus targets for keyboard entry: Nama, Satuan, HPP, Harga, then Harga Grosir or Diskon,
    // then Stok, whose Done action saves.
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
    // Switch for the Harga Grosir field and one price field per customer type; it only changes
    // what is shown, and the values stay in state while hidden.
    val showAdditionalPricesState = remember { mutableStateOf(false) }
    var showAdditionalPrices by showAdditionalPricesState
    val customerTypesState = remember { mutableStateOf(listOf<CustomerTypeEntity>()) }
    var customerTypes by customerTypesState
    // Extra prices keyed by customer type nama, not id; loadAdditionalPrices maps stored rows
    // through customerTypes to build it.
    val additionalPricesState = remember { mutableStateOf(mapOf<String, Double>()) }
    var additionalPrices by additionalPricesState
    // Non-deleted batches of the item in the form, offered by BatchDialog and used to pick up a
    // chosen batch's stock.
    var availableBatches by remember { mutableStateOf(listOf<BatchStockEntity>()) }
    var showBatchDialog by remember { mutableStateOf(false) }
    // Escape closes an open dialog or sheet first; only with none open does it leave the screen.
    BackHandler {
        // All eleven dialog and sheet flags are cleared at once, so Escape with several of them
        // open closes them all in one press.
        if (showCalcHarga || showCalcPPN || showCariDialog || showMultiPrice || showAddJenisModal || showUpgradeDialog || showScanner || showBarcodeDialog || showBatchDialog || showVarian || showUnit) {
            showCalcHarga = false; showCalcPPN = false; showCariDialog = false; showMultiPrice = false; showAddJenisModal = false; showUpgradeDialog = false
            showScanner = false; showBarcodeDialog = false; showBatchDialog = false; showVarian = false; showUnit = false
        } else onBack()
    }
    // Loads a list row into the form as a saved item. Setting isEdit starts the LaunchedEffect
    // that fetches its stock, batches, prices and pharmacy data. On a wide window the list stays
    // visible beside the form.
    val onSelectBarang: (v_BarangModel) -> Unit = { v ->
        barang = v.toModel()
        isEdit = true
        if (!isWideScreen) {
            // The sheet animates closed in its own coroutine while the flag below is cleared at
            // once.
            scope.launch { sheetState.hide() }
            showCariDialog = false
        }
        focusNama.requestFocus()
    }
    // Clears the form back to a new item of the same jenis in the default location and moves focus
    // to the jenis field for the next entry.
    val resetBarang: () -> Unit = {
        isEdit = false
        barang = BarangModel(id = "", kode = "", nama = "", satuan = "PCS", jenis = barang.jenis)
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
        batchNoBatch = ""; batchTglExpired = ""; batchStok = 0.0
        availableBatches = emptyList()
        setAdditionalPrices(additionalPricesState, emptyMap())
        focusJenis.requestFocus()
    }
    // Fills the jenis, lokasi, supplier and active customer type lists, then picks defaults: the
    // first lokasi when none is set and the first jenis when the item has none. A failure shows a
    // Danger toast, and lists assigned before the failing call keep their new values.
    val loadMasters = suspend {
        try {
            // Sorted by kode, so the default jenis is the one with the lowest kode; for example,
            // with kodes B and A it picks A.
            listJenis = jenisRepo.getJenisList().map { JenisModel(it.id, it.kode, it.nama) }.sortedBy { it.kode }
            listLokasi = lokasiRepo.getLokasiList().map { LokasiModel(it.id, it.kode, it.nama) }
            listSupplier = supplierRepo.getSupplierList().map { SupplierModel(it.id, it.kode, it.nama) }
            // Customer types are read through DatabaseHelper's customer type DAO rather than the
            // repository switcher.
            setCustomerTypes(customerTypesState, DatabaseHelper.getDatabase().customerTypeDao().selectAllActive())
            if (listLokasi.isNotEmpty() && lokasi.isEmpty()) lokasi = listLokasi.first().kode
            if (listJenis.isNotEmpty() && barang.jenis.isNullOrEmpty()) barang = barang.copy(jenis = listJenis.first().kode)
        } catch (e: Exception) {
            toastLevel = ToastLevel.Danger
            // showSnackbar suspends until the message is dismissed, so it is launched apart and
            // loadMasters returns at once; every toast below follows the same pattern.
            scope.launch { snackbarHostState.showSnackbar("Gagal memuat master: ${e.message}") }
        }
    }
    // Fully qualified to reach the top-level loadBarangList, which this local value of the same
    // name would otherwise shadow. It refills the item list together with the stock and pharmacy
    // maps.
    val loadBarangList = suspend {
        snr.keikopos.feature.master.loadBarangList(barangRepo, currentTipeUsaha ?: "", listBarangState, stockMapState, farmasiMapState)
    }
    // Prices per customer type are held by the type's nama, as SaveBarang stores them.
    val loadAdditionalPrices: (String) -> Unit = { kode ->
        setAdditionalPrices(additionalPricesState, DatabaseHelper.getDatabase().barangHargaCustomerDao().selectByBarang(kode)
            .mapNotNull { h -> customerTypes.find { it.id == h.customerTypeId }?.let { it.nama to h.harga } }.toMap())
    }
    // Proposes the next free kode for the chosen jenis, and without a jenis it only warns. The
    // result is written to the form and then looked up, so a kode that already exists opens that
    // item for editing.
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
                // The last two digits of the year followed by the zero-padded month number, so
                // month 7 contributes 07 after the year digits.
                val yyMM = now.year.toString().takeLast(2) + now.monthValue.toString().padStart(2, '0')
                val kodePrefix = prefix + yyMM
                // The full view list is read on each press and filtered in memory by the
                // jenis-and-month prefix.
                val rawList = barangRepo.getVBarangList()
                val filtered = rawList.filter { it.kode.startsWith(kodePrefix) }
                var maxSeq = 0
                if (filtered.isNotEmpty()) {
                    // Takes the text after the prefix as the sequence and skips a tail that is not
                    // a whole number, such as 01A. Example: with prefix P and existing kodes P001,
                    // P007 and P01A, the parts are 1 and 7, so maxSeq becomes 7 and the new kode
                    // is P008.
                    val numericParts = filtered.mapNotNull { it.kode.substring(kodePrefix.length).toIntOrNull() }
                    if (numericParts.isNotEmpty()) maxSeq = numericParts.max()
                }
                // With no matching kodes, maxSeq goes from 0 to 1, giving suffix 001. padStart
                // only pads, so the thousandth item gets four digits.
                maxSeq++
                val newKode = kodePrefix + maxSeq.toString().padStart(3, '0')
                barang = barang.copy(kode = newKode)
                // Looked up in case a row already holds this kode, in which case the form switches
                // to editing that row.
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
                // Cleared in finally, so the button comes back even when the lookup throws.
                isLoadingNum = false
            }
        }
    }
    // Looks up the kode typed or scanned into the form. A match replaces the whole form with the
    // stored row and enters edit mode, while no match keeps the typed fields and marks the item as
    // new. An empty kode does nothing, and failures are only printed.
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
    // Checks kode and nama, builds the pharmacy row for APOTEK businesses and hands everything to
    // the top-level saveBarang. That routine reports back with a StrukResult, handled in the
    // trailing lambda.
    val saveBarang: suspend () -> Unit = {
        if (barang.kode.isEmpty() || barang.nama.isNullOrEmpty()) {
            toastLevel = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Kode dan Nama wajib diisi") }
        } else {
            // HET is parsed from its text here; text that is not a plain number, such as 12,500,
            // is stored as null.
            val farmasiRow = if (currentTipeUsaha == "APOTEK") BarangFarmasiEntity(barang.kode, farmasiKategori, farmasiBentuk, farmasiIndikasi, farmasiKomposisi,
                farmasiDosis, farmasiAturanPakai, farmasiNoRegBpom, farmasiHet.toDoubleOrNull(), farmasiKemasan) else null
            // State holders are passed rather than values, so the save routine reads the form as
            // it is and can itself set isEdit, the upgrade message and the upgrade dialog flag.
            snr.keikopos.feature.master.saveBarang(sessionManager, snackbarHostState, barangRepo, currentTipeUsaha ?: "", scope, toastLevelState, isEditState,
                upgradeMessageState, showUpgradeDialogState, barangState, additionalPricesState, stokAwalState, lokasiState, batchNoBatchState,
                batchStokState, batchTglExpiredState, farmasiRow) { result -> when (result) {
                is StrukResult.Success -> {
                    toastLevel = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("Barang berhasil disimpan: ${result.message}") }
                    // Read before resetBarang clears the kode, so onResult gets the stored row
                    // rather than the form's model.
                    barangRepo.getVBarangByKode(barang.kode)?.let { onResult?.invoke(it) }
                    // The form is reset before the list reload is launched, so it is ready for the
                    // next item while the list refreshes.
                    resetBarang()
                    scope.launch { loadBarangList() }
                }
                is StrukResult.DuplicateError -> {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar(result.message) }
                }
                is StrukResult.UpgradeRequired -> {
                    // A tenant limit is shown through the upgrade dialog with the save routine's
                    // message, instead of a toast.
                    upgradeMessage = result.message
                    showUpgradeDialog = true
                }
                is StrukResult.Error -> {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error: ${result.message}") }
                }
                else -> {}
            } }
        }
    }
    // Deletes by id only when the form shows a saved item, and does nothing for a new one.
    // Afterwards the form is cleared and the list reloaded.
    val deleteBarang = suspend {
        try {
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
    // Runs once when the screen enters composition: masters first so that defaults exist, then the
    // item list. A non-empty initialKode is looked up and focus goes to Nama; otherwise Jenis gets
    // focus, but only when a hardware keyboard is reported.
    LaunchedEffect(Unit) {
        loadMasters()
        loadBarangList()
        // A short pause before the first requestFocus, giving the form time to compose the fields
        // that the focus requesters are attached to.
        delay(100)
        if (!initialKode.isNullOrEmpty()) {
            scope.launch {
                checkBarang()
                focusNama.requestFocus()
            }
        } else if (AppState.isHardwareKeyboardAvailable()) { 
            focusJenis.requestFocus() 
        }
    }
    // Reloads the details of a saved item whenever its kode, edit mode or lokasi changes, so
    // switching the Toko or Gudang radio button refetches stock for the new lokasi. New items skip
    // it.
    LaunchedEffect(barang.kode, isEdit, lokasi) {
        if (barang.kode.isNotEmpty() && isEdit) scope.launch {
            val db = DatabaseHelper.getDatabase()
            // selectBarangStock fills lokasi, opening stock and batch fields through their holders
            // from the stored row.
            barangRepo.getVBarangByKode(barang.kode)?.let { selectBarangStock(db, it, lokasiState, stokAwalState, batchNoBatchState, batchTglExpiredState, batchStokState) }
            // Rows flagged isDeleted are left out of the batch choices.
            availableBatches = db.batchStockDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 }
            loadAdditionalPrices(barang.kode)
            // With no pharmacy row, bf is null and every field below resets to empty or null, so
            // values from the item shown before do not carry over.
            if (currentTipeUsaha == "APOTEK") db.findBarangFarmasiByKode(barang.kode).let { bf ->
                farmasiKategori = bf?.kategoriObat; farmasiBentuk = bf?.bentukSediaan; farmasiKemasan = bf?.kemasan
                farmasiIndikasi = bf?.indikasi ?: ""; farmasiKomposisi = bf?.komposisi ?: ""; farmasiDosis = bf?.dosis ?: ""
                // HET goes back to text through formatNumber; a null HET gives an empty field.
                farmasiAturanPakai = bf?.aturanPakai ?: ""; farmasiNoRegBpom = bf?.noRegBpom ?: ""; farmasiHet = bf?.het?.let { formatNumber(it) } ?: ""
            }
        }
    }
    // Keeps the jenis text equal to the selected jenis nama once both the kode and the list are
    // known. The comparison avoids replacing the TextFieldValue, and its selection, when the text
    // already matches.
    LaunchedEffect(barang.jenis, listJenis) {
        val selected = listJenis.find { it.kode == barang.jenis }
        if (selected != null && jenisSearchValue.text != (selected.nama ?: "")) {
            jenisSearchValue = TextFieldValue(selected.nama ?: "")
        }
    }
    // Same syncing for the supplier name, run when the supplier kode or the supplier list changes.
    LaunchedEffect(barang.supplier, listSupplier) {
        val selected = listSupplier.find { it.kode == barang.supplier }
        if (selected != null && supplierSearchValue.text != (selected.nama ?: "")) {
            supplierSearchValue = TextFieldValue(selected.nama ?: "")
        }
    }
    // Refilters off the main thread whenever the search text or the item list changes, and a newer
    // key cancels the running pass. groupAndSortBarang writes its result into filteredBarangState.
    LaunchedEffect(searchBarangText, listBarang) {
        withContext(Dispatchers.Default) {
            groupAndSortBarang(listBarangState, searchBarangTextState, currentTipeUsaha ?: "", farmasiMapState, filteredBarangState)
        }
    }
    // Shown only on narrow windows and only when the list is enabled; wide windows show the list
    // pane instead.
    BarangSearchSheet(showCariDialog && !isWideScreen && showList, { showCariDialog = false }, sheetState) {
        // The sheet carries the list's search field, as the wide window's list does.
        CommonCompactOutlinedInput(searchBarangText, { onSearchChange(searchBarangTextState, it) }, "Cari", Modifier.fillMaxWidth().padding(horizontal = 8.dp), leadingIcon = { Icon(Icons.Default.Search, null) })
        LazyColumn {
            // Rows come from the same filtered list, stock map and pharmacy map as the wide list,
            // so both views agree.
            barangListItems(filteredBarangState, onSelectBarang, currentTipeUsaha ?: "", stockMapState, farmasiMapState)
        }
    }
    // After a jenis is added, the masters are reloaded before the new kode is set, so listJenis
    // already holds it when the name-syncing effect looks it up.
    BarangAddJenisModal(showAddJenisModal, { closeAddJenis() }, { jenis: JenisModel ->
        scope.launch {
            loadMasters()
            barang = barang.copy(jenis = jenis.kode)
            closeAddJenis()
        }
    })
    // On close the customer-type prices are reread, so edits made in the dialog appear in the
    // form.
    BarangMultiPriceDialog(showMultiPrice, isWideScreen, sheetState, barang.kode, barang.harga ?: 0.0, { showMultiPrice = false; loadAdditionalPrices(barang.kode) })
    // Receives HPP. The first callback value is dropped and the second becomes the selling price,
    // then focus returns to Harga.
    BarangCalcHargaDialog(showCalcHarga, isWideScreen, sheetState, { showCalcHarga = false }, { _: Double, harga: Double ->
        barang = barang.copy(harga = harga)
        showCalcHarga = false
        focusHarga.requestFocus()
    }, barang.hpp)
    // Works from the current selling price and replaces it with the dialog's result.
    BarangCalcPPNDialog(showCalcPPN, isWideScreen, sheetState, { showCalcPPN = false }, { _: Double, harga: Double ->
        barang = barang.copy(harga = harga)
        showCalcPPN = false
        focusHarga.requestFocus()
    }, barang.harga)
    // The first callback closes the dialog and shows the contact-admin snackbar; the second only
    // closes it.
    BarangUpgradeDialog(showUpgradeDialog, isWideScreen, sheetState, upgradeMessage, {
        showUpgradeDialog = false
        scope.launch { snackbarHostState.showUpgradeSnackbar() }
    }, { showUpgradeDialog = false })
    // Screen-wide shortcuts, checked before the focused field sees the key. While the calculators,
    // search or multi-price are open, every key passes through to them. Only KeyDown is handled,
    // so one press acts once: Escape or Back leaves, Ctrl+H and Ctrl+P open the calculators, and
    // Ctrl+N clears the form.
    val modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
        if (showCalcHarga || showCalcPPN || showCariDialog || showMultiPrice) {
            return@onPreviewKeyEvent false
        }
        if (event.type == KeyEventType.KeyDown) {
            when {
                // Calls onBack directly, without the dialog-closing step of BackHandler.
                event.key == Key.Escape || event.key == Key.Back -> { onBack(); true }
                // Focus is cleared first so the field being edited does not keep keyboard input
                // behind the calculator.
                event.isCtrlPressed && event.key == Key.H -> { focusManager.clearFocus(); showCalcHarga = true; true }
                event.isCtrlPressed && event.key == Key.P -> { focusManager.clearFocus(); showCalcPPN = true; true }
                event.isCtrlPressed && event.key == Key.N -> { resetBarang(); true }
                else -> false
            }
        } else {
            false
        }
    }
    // The outer Box lets the SnackbarHost align to the bottom end above both panes.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CommonTopAppBar(title = "Data Barang", subtitle = "Kelola data barang/produk", onBack = onBack)
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The form takes 45 percent of the width on wide windows and the list pane the other
            // 55 percent; on narrow windows the form takes the whole width.
            Column(modifier = Modifier.weight(if (isWideScreen) 0.45f else 1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Narrow windows limit the form to the shared content width fraction, centred.
                Row(modifier = Modifier.fillMaxWidth(if (isWideScreen) 1f else CommonUiDimens.screenContentWidthFraction).align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.Center) {
                    CommonSurfaceCard {
                        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 8.dp)) {
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp).background(Color(0xFFD32F2F))) {
                                BarangText(text = "Informasi Barang", isBold = true, modifier = Modifier.padding(2.dp, 5.dp))
                                Spacer(modifier = Modifier.weight(1f))
                                BarangButton(text = "+ Add", onClick = { showAddJenisModal = true }, shape = RoundedCornerShape(6.dp))
                            }
                            // Draws nothing on wide windows, where scan sits in the kode field and
                            // search is the list pane.
                            BarangActionButtons(isWideScreenState, showScannerState, showCariDialogState)
                            // Shows the jenis kode and lets the user pick from listJenis; only the
                            // chosen kode is stored in barang.
                            BarangMultiInputDialog(initialText = barang.jenis ?: "", modifier = Modifier.padding(horizontal = 2.dp).fillMaxWidth().focusRequester(focusJenis), onSelected = { kode -> barang = barang.copy(jenis = kode) }, listObject = listJenis)
                            BarangMultiInputDialog(modifier = Modifier.padding(horizontal = 2.dp).fillMaxWidth(), initialText = barang.supplier ?: "", labelText = "Supplier", placeholderText = "Cari supplier...", onSelected = { kode -> barang = barang.copy(supplier = kode) }, listObject = listSupplier)
                            // Trimmed on every change, so spaces never enter a kode. It is
                            // read-only in edit mode, so the kode of a saved item cannot be
                            // changed here.
                            CommonCompactOutlinedInput(barang.kode, { barang = barang.copy(kode = it.trim()) }, "Kode Barang", Modifier.padding(horizontal = 2.dp).fillMaxWidth().focusRequester(focusKode).onPreviewKeyEvent { e ->
                                // Enter looks the kode up, as a scanner typing into the field ends with Enter.
                                if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { scope.launch { checkBarang(); focusNama.requestFocus() }; true } else false
                            }, readOnly = isEdit, trailingIcon = {
                                Row {
                                    // Disabled while getNum is running.
                                    IconButton(onClick = { scope.launch { getNum() } }, enabled = !isLoadingNum) { Icon(Icons.Default.Refresh, "Kode Otomatis") }
                                    if (isWideScreen) IconButton(onClick = { showScanner = true }) { Icon(Icons.Default.QrCodeScanner, "Scan") }
                                }
                            })
                            // namaChanged converts the text to proper case as the user types, and
                            // Next moves focus to Satuan.
                            CommonCompactOutlinedInput(barang.nama ?: "", namaChanged(barangState), "Nama Barang", Modifier.padding(horizontal = 2.dp).fillMaxWidth().focusRequester(focusNama),
                                keyboardActions = KeyboardActions(onNext = focusSatuanDone(focusSatuan)), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                            Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Satuan is stored in upper case, so pcs becomes PCS.
                                CommonCompactOutlinedInput(barang.satuan ?: "", { barang = barang.copy(satuan = it.uppercase()) }, "Satuan", Modifier.weight(1f).focusRequester(focusSatuan),
                                    keyboardActions = KeyboardActions(onNext = { requestFocusOnNext(focusHPP, this) }), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
                                // Remembered at this spot in the form; only the tipe dropdown
                                // reads it.
                                val tipeExpanded = remember { mutableStateOf(false) }
                                ExposedDropdownMenuBox(tipeExpanded.value, { onTipeExpandedChange(tipeExpanded, it) }, Modifier.weight(1f)) {
                                    // Option codes and labels pair by position, so both lists must
                                    // keep the same order and length.
                                    TipeDropdownBox(listOf("BARANG_JADI", "BAHAN_BAKU", "JASA"), listOf("Barang Jadi", "Bahan Baku", "Jasa"), barangState, tipeExpanded)
                                }
                            }
                            Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Digits only: 12.500 becomes 12500.0 and 1,5 becomes 15.0, while
                                // an empty field sets HPP to null.
                                CommonCompactOutlinedInput(barang.hpp.asInput(), { barangHppChanged(barangState, it) }, "HPP", Modifier.weight(1f).focusRequester(focusHPP),
                                    keyboardActions = KeyboardActions(onNext = { focusHarga.requestFocus() }), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next))
                                // Same digits-only rule for the selling price. Next goes to Harga
                                // Grosir only when extra prices are shown and at least one
                                // customer type exists; otherwise it goes to Diskon.
                                CommonCompactOutlinedInput(barang.harga.asInput(), { updateHarga(barangState, it) }, "Harga Jual", Modifier.weight(1f).focusRequester(focusHarga),
                                    keyboardActions = KeyboardActions(onNext = { focusHargaGrosirOrDisc(focusHargaGrosir, focusDisc, showAdditionalPricesState, customerTypesState, this) }),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next))
                            }
                            BarangCheck("Harga grosir & per tipe pelanggan", showAdditionalPrices) { showAdditionalPrices = it }
                            if (showAdditionalPrices) {
                                CommonCompactOutlinedInput(barang.hargaGrosir.asInput(), { updateHargaGrosir(barangState, it) }, "Harga Grosir", Modifier.padding(horizontal = 2.dp).fillMaxWidth().focusRequester(focusHargaGrosir))
                                // One field per active customer type, read and written by nama, so
                                // two types with the same nama share one value.
                                customerTypes.forEach { ct ->
                                    CommonCompactOutlinedInput(additionalPrices[ct.nama].asInput(), { updateAdditionalPrice(ct, additionalPricesState, it) }, "Harga ${ct.nama}", Modifier.padding(horizontal = 2.dp).fillMaxWidth())
                                }
                            }
                            Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Unlike the price fields, the point is kept, so 12.5 stays 12.5.
                                // Text with two points, such as 1.2.3, fails to parse and clears
                                // the discount.
                                CommonCompactOutlinedInput(barang.diskon.asInput(), { barang = barang.copy(diskon = it.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull()) }, "Diskon (%)", Modifier.weight(1f).focusRequester(focusDisc),
                                    keyboardActions = KeyboardActions(onNext = { requestFocusStok(focusStok) }), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next))
                                // Digits only; Done runs saveBarang.
                                CommonCompactOutlinedInput(barang.stok.asInput(), { barangStokChanged(barangState, it) }, "Stok", Modifier.weight(1f).focusRequester(focusStok),
                                    keyboardActions = KeyboardActions(onDone = onDoneSave(scope, saveBarang)), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done))
                            }
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Both radio buttons share the lokasi value, one setting TK and the
                            // other GD; for a saved item, a change retriggers the detail effect.
                            BarangRadioButton("Lokasi", Modifier.weight(1f).padding(horizontal = 2.dp).fillMaxWidth(), lokasi, "TK", "Toko", onSelect = { lokasi = "TK" }, isBold = true)
                            BarangRadioButton("Lokasi", Modifier.weight(1f).padding(horizontal = 2.dp).fillMaxWidth(), lokasi, "GD", "Gudang", onSelect = { lokasi = "GD" }, isBold = true)
                                // Zero shows as an empty field, and Done saves the whole form.
                                CommonCompactOutlinedInput(stokAwal.takeIf { it != 0.0 }.asInput(), stokAwalChanged(stokAwalState), "Stok Awal", Modifier.weight(1f).padding(horizontal = 2.dp),
                                    keyboardActions = KeyboardActions(onDone = onDoneSimpan(scope, saveBarang)), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done))
                            }
                            FlowRow(Modifier.padding(horizontal = 2.dp)) {
                                // Each check box stores 1 or 0 in its flag.
                                BarangCheck("Aktif", barang.status == 1) { onStatusChange(barangState, it) }
                                BarangCheck("Lacak Stok", barang.lacak == 1) { onLacakChange(barangState, it) }
                                BarangCheck("Grosir", barang.grosir == 1) { onGrosirChange(barangState, it) }
                            }
                            if (currentTipeUsaha == "APOTEK") {
                                barangFarmasiFields(farmasiKategoriState, farmasiBentukState, farmasiIndikasiState, farmasiKomposisiState, farmasiDosisState, farmasiAturanPakaiState,
                                    farmasiKemasanState, farmasiNoRegBpomState, farmasiHetState, barangState)
                                Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Shows number and expiry as one read-only text, with - for a
                                    // missing expiry; editing goes through BatchDialog.
                                    CommonCompactOutlinedInput(if (batchNoBatch.isEmpty()) "" else "$batchNoBatch / ${batchTglExpired.ifEmpty { "-" }}", {}, "Batch / Expired", Modifier.weight(1f), readOnly = true,
                                        trailingIcon = { IconButton(onClick = { showBatchDialog = true }) { Icon(Icons.Default.Edit, "Pilih Batch") } })
                                    CommonCompactOutlinedInput(batchStok.takeIf { it != 0.0 }.asInput(), { onBatchStokChange(batchStokState, it) }, "Stok Batch", Modifier.weight(1f))
                                }
                            }
                            FlowRow(Modifier.padding(2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                BarangButton(text = "Simpan", onClick = { scope.launch { saveBarang() } }, modifier = Modifier.focusRequester(focusSimpan))
                                BarangButton(text = "Baru", onClick = resetBarang)
                                BarangButton(text = "Kalkulator", onClick = { showCalcHarga = true })
                                BarangButton(text = "PPN", onClick = { showCalcPPN = true })
                                // Shown only once there is a kode, because the kode is what the
                                // label prints as its barcode.
                                if (barang.kode.isNotEmpty()) BarangButton(text = "Cetak Label", onClick = { showBarcodeDialog = true })
                                // Varian, unit and prices hang on a saved item's kode.
                                if (isEdit) {
                                    BarangButton(text = "Multi Harga", onClick = { showMultiPrice = true })
                                    BarangButton(text = "Varian", onClick = { showVarian = true })
                                    BarangButton(text = "Unit", onClick = { showUnit = true })
                                    BarangButton(text = "Hapus", onClick = { scope.launch { deleteBarang() } })
                                }
                            }
                        }
                    }
                }
            }
            // Right-hand list pane, shown only on wide windows with the list enabled.
            if (isWideScreen && showList) barangListSection(onSelectBarang, currentTipeUsaha ?: "", searchBarangTextState, isWideScreenState, filteredBarangState, stockMapState,
                farmasiMapState, Modifier.weight(0.55f).fillMaxHeight().padding(8.dp))
        }
        // Example of the stock rule: choosing saved batch B1 with stok 5 sets 5, picking the
        // number already in the form keeps the typed stock, and any other new number sets 0.
        BatchDialog(showBatchDialog, !isEdit, batchNoBatch, batchTglExpired, availableBatches, { noBatch, tgl ->
            // A chosen saved batch brings its own stock, and another new number starts with none until one is
            // typed, so saving does not give it another's.
            batchStok = availableBatches.firstOrNull { it.noBatch == noBatch }?.stok ?: if (noBatch == batchNoBatch) batchStok else 0.0
            // The returned lambda is invoked at once with the chosen number.
            batchNoBatchChanged(batchNoBatchState)(noBatch)
            // A missing expiry is stored as an empty string.
            batchTglExpiredChanged(batchTglExpiredState)(tgl ?: "")
            showBatchDialog = false
        }, { showBatchDialog = false })
        // Composed only while open. The scanned code becomes the kode, not the barcode field, and
        // is then looked up like a typed kode.
        if (showScanner) {
            ScannerDialog({ showScanner = false }, { code: String ->
                showScanner = false
                barang = barang.copy(kode = code)
                scope.launch {
                    checkBarang()
                    focusNama.requestFocus()
                }
            })
        }
        // priceText is Rp followed by the price without decimals when the price is above zero, and
        // empty otherwise. The barcode is the kode, and the item text is the nama or, without one,
        // the kode.
        BarcodeLabelPrintDialog(
            showBarcodeDialog,
            { showBarcodeDialog = false },
            { showPrice: Boolean, size: LabelSize ->
                showBarcodeDialog = false
                toastLevel = ToastLevel.Success
                // The level is set to Success before printing and switched to Danger if the print
                // call throws.
                try { printBarangLabel(scope, barangState, snackbarHostState, showPrice, size) } catch (e: Exception) {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Gagal mencetak: ${e.message}") }
                }
            },
            1,
            barang.nama ?: barang.kode,
            barcode = barang.kode,
            priceText = if ((barang.harga ?: 0.0) > 0.0) "Rp" + formatDecimal(barang.harga ?: 0.0, 0) else "",
            isWideScreen = isWideScreen
        )
        // The sheets show their messages on their own toast, not also on the form's behind them.
        val sheetSnackbarHostState = remember { SnackbarHostState() }
        BarangVarianSheet(showVarian, { showVarian = false }, barang.kode, sheetSnackbarHostState)
        BarangUnitSheet(showUnit, { showUnit = false }, barang.kode, sheetSnackbarHostState)
    }
    // At the bottom end, so on a wide window the toast covers the list and not the form's buttons.
    SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomEnd)) { SnackbarContent(toastLevelState, it) }
    }
}

// Read and write helpers for the screen's remembered state values, used by its lambdas.

// ── Batch editing ──
internal fun setBatchNoBatch(batchNoBatchState: MutableState<String>, value: String) {
    // Each setter writes into the holder the screen remembered, so any composable reading it
    // recomposes.
    batchNoBatchState.value = value
}

internal fun getBatchTglExpired(batchTglExpiredState: MutableState<String>): String =
    batchTglExpiredState.value

internal fun setBatchTglExpired(batchTglExpiredState: MutableState<String>, value: String) {
    batchTglExpiredState.value = value
}

/**
 * MutableDoubleState is read through doubleValue, which avoids boxing the Double.
 */
internal fun getBatchStok(batchStokState: MutableDoubleState): Double =
    batchStokState.doubleValue

internal fun setBatchStok(batchStokState: MutableDoubleState, value: Double) {
    batchStokState.doubleValue = value
}

/**
 * Edit mode flag helpers; they are internal, so other files of the module can reach them.
 */
internal fun getIsEdit(isEditState: MutableState<Boolean>): Boolean = isEditState.value

internal fun setIsEdit(isEditState: MutableState<Boolean>, value: Boolean) {
    isEditState.value = value
}

private fun getIsLoadingNum(isLoadingNumState: MutableState<Boolean>): Boolean =
    isLoadingNumState.value

private fun setIsLoadingNum(isLoadingNumState: MutableState<Boolean>, value: Boolean) {
    isLoadingNumState.value = value
}

// ── Dialogs ──
private fun getShowCariDialog(showCariDialogState: MutableState<Boolean>): Boolean =
    showCariDialogState.value

internal fun setShowCariDialog(showCariDialogState: MutableState<Boolean>, value: Boolean) {
    showCariDialogState.value = value
}

private fun getShowAddJenisModal(showAddJenisModalState: MutableState<Boolean>): Boolean =
    showAddJenisModalState.value

private fun setShowAddJenisModal(showAddJenisModalState: MutableState<Boolean>, value: Boolean) {
    showAddJenisModalState.value = value
}

private fun getShowMultiPrice(showMultiPriceState: MutableState<Boolean>): Boolean =
    showMultiPriceState.value

private fun setShowMultiPrice(showMultiPriceState: MutableState<Boolean>, value: Boolean) {
    showMultiPriceState.value = value
}

private fun getShowCalcHarga(showCalcHargaState: MutableState<Boolean>): Boolean =
    showCalcHargaState.value

private fun setShowCalcHarga(showCalcHargaState: MutableState<Boolean>, value: Boolean) {
    showCalcHargaState.value = value
}

private fun getShowCalcPPN(showCalcPPNState: MutableState<Boolean>): Boolean =
    showCalcPPNState.value

private fun setShowCalcPPN(showCalcPPNState: MutableState<Boolean>, value: Boolean) {
    showCalcPPNState.value = value
}

private fun getShowVarian(showVarianState: MutableState<Boolean>): Boolean =
    showVarianState.value

private fun setShowVarian(showVarianState: MutableState<Boolean>, value: Boolean) {
    showVarianState.value = value
}

private fun getShowUnit(showUnitState: MutableState<Boolean>): Boolean =
    showUnitState.value

private fun setShowUnit(showUnitState: MutableState<Boolean>, value: Boolean) {
    showUnitState.value = value
}

private fun getShowScanner(showScannerState: MutableState<Boolean>): Boolean =
    showScannerState.value

private fun setShowScanner(showScannerState: MutableState<Boolean>, value: Boolean) {
    showScannerState.value = value
}

private fun getShowBarcodeDialog(showBarcodeDialogState: MutableState<Boolean>): Boolean =
    showBarcodeDialogState.value

private fun setShowBarcodeDialog(showBarcodeDialogState: MutableState<Boolean>, value: Boolean) {
    showBarcodeDialogState.value = value
}

// ── Upgrade / Expiry Dialog ──
private fun getShowUpgradeDialog(showUpgradeDialogState: MutableState<Boolean>): Boolean =
    showUpgradeDialogState.value

/**
 * Visible within the module, like setUpgradeMessage, so code outside this file can raise the
 * upgrade dialog.
 */
internal fun setShowUpgradeDialog(showUpgradeDialogState: MutableState<Boolean>, value: Boolean) {
    showUpgradeDialogState.value = value
}

private fun getUpgradeMessage(upgradeMessageState: MutableState<String>): String =
    upgradeMessageState.value

internal fun setUpgradeMessage(upgradeMessageState: MutableState<String>, value: String) {
    upgradeMessageState.value = value
}

// ── Price Settings ──
private fun getShowAdditionalPrices(showAdditionalPricesState: MutableState<Boolean>): Boolean =
    showAdditionalPricesState.value

private fun setShowAdditionalPrices(showAdditionalPricesState: MutableState<Boolean>, value: Boolean) {
    showAdditionalPricesState.value = value
}

// ================================================================================================
// TIPE PELANGGAN
// ================================================================================================
internal fun getCustomerTypes(customerTypesState: MutableState<List<CustomerTypeEntity>>): List<CustomerTypeEntity> =
    customerTypesState.value

/**
 * Replaces the whole list; nothing merges with the previous types.
 */
internal fun setCustomerTypes(
    customerTypesState: MutableState<List<CustomerTypeEntity>>,
    value: List<CustomerTypeEntity>
) {
    customerTypesState.value = value
}

internal fun getAdditionalPrices(additionalPricesState: MutableState<Map<String, Double>>): Map<String, Double> =
    additionalPricesState.value

/**
 * Replaces the whole map; resetBarang passes an empty map to clear every extra price.
 */
internal fun setAdditionalPrices(
    additionalPricesState: MutableState<Map<String, Double>>,
    value: Map<String, Double>
) {
    additionalPricesState.value = value
}

/**
 * Draws the list pane: a header with the title and a search box that writes the search text, then
 * a lazy list of the filtered items with their stock and pharmacy data. The filtered list is
 * computed by the screen's filtering effect, and this function only displays it.
 */
@Composable
private fun barangListSection(
    onSelectBarang: (v_BarangModel) -> Unit,
    currentTipeUsaha: String,
    searchBarangText: MutableState<String>,
    isWideScreen: State<Boolean>,
    filteredBarang: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title depends on CommonUiDimens.isWideScreen, while the search box width below
            // uses the passed isWideScreen state.
            if (CommonUiDimens.isWideScreen()) // HANYA UNTUK TAMPILAN DEKSTOP
            {
                Text("Daftar Barang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }

            // APOTEK businesses get a placeholder that names more search fields. Typing only sets
            // the text state, and the filtering effect reacts to it.
            CommonCompactOutlinedInput(
                placeholder = when (currentTipeUsaha) {
                    "APOTEK" -> "Kode, nama, indikasi, BPOM..."
                    else -> "Kode atau nama..."
                },
                value = searchBarangText.value,
                onValueChange = { searchBarangText.value = it },
                label = "Cari",
                modifier = Modifier.width(if (isWideScreen.value) 250.dp else 180.dp),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        LazyColumn(
            modifier = Modifier.fillMaxSize(), content = {
                val list = filteredBarang.value
                items(list.size, BarangListIndexedKey({ (it as v_BarangModel).kode }, list), BarangListIndexedContentType(BarangListDefaultContentType, list)) { index ->
                    val barang = list[index]
                    // Stock for this row; it is null when loadBarangList produced no entry for the
                    // kode.
                    val stockLokalDetail = stockMap.value[barang.kode]
                    // Both lookups use kode as the key. An item missing from either map
                    // passes null to the row.
                    val barangFarmasi: BarangFarmasiEntity? = farmasiMap.value[barang.kode]

                    barangRowItem(
                        index = index,
                        barang = barang,
                        stokLokal = stockLokalDetail,
                        onClick = { onSelectBarang(barang) },
                        farmasi = barangFarmasi,
                        currentTipeUsaha = currentTipeUsaha,
                    )
                }
            })
    }
}

//region Compose Functions

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen(
    padding: PaddingValues,
    sheetState: SheetState,
    isWideScreen: State<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    currentTipeUsaha: String
) {
    //region State - Data Barang
    val searchBarangText = remember { mutableStateOf("") }
    //endregion

    //region State - List
    val listJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    // Location list; resetForm takes its first entry as the default lokasi.
    val listLokasi = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    // Raw item list filled by loadBarangList; filteredBarang is derived from it together with the
    // search text.
    val listBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val filteredBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val stockMap = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }
    val farmasiMap = remember { mutableStateOf<Map<String, BarangFarmasiEntity>>(emptyMap()) }
    //endregion

    //region State - Selected Items
    val barang = remember { mutableStateOf(BarangModel()) }
    // Starts empty, so resetForm sets the first lokasi once masters are loaded. While it is empty,
    // onSelectBarang falls back to the lokasi of the last history entry.
    val lokasi = remember { mutableStateOf("") }
    // Set when a list row is loaded into the form.
    val isEdit = remember { mutableStateOf(false) }
    // Opens the search sheet on narrow windows.
    val showCariDialog = remember { mutableStateOf(false) }
    //endregion

    //region State - Focus
    val focusNama = remember { FocusRequester() }
    // Focus target for the jenis text field, requested after a reset when a hardware keyboard is
    // reported.
    val focusJenis = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    //endregion

    //region State - Calculator & Dialogs
    val showCalcHarga = remember { mutableStateOf(false) }
    // Visibility flag of the PPN calculator, toggled through its holder by the dialog callbacks.
    val showCalcPPN = remember { mutableStateOf(false) }
    val showUpgradeDialog = remember { mutableStateOf(false) }
    val showAddJenis = remember { mutableStateOf(false) }
    //endregion

    //region State - Farmasi Fields
    val farmasiKategori = remember { mutableStateOf<String?>(null) }
    val farmasiBentuk = remember { mutableStateOf<String?>(null) }
    val farmasiIndikasi = remember { mutableStateOf("") }
    val farmasiKomposisi = remember { mutableStateOf("") }
    val farmasiDosis = remember { mutableStateOf("") }
    val farmasiAturanPakai = remember { mutableStateOf("") }
    val farmasiNoRegBpom = remember { mutableStateOf("") }
    val farmasiHet = remember { mutableStateOf("") }
    val farmasiKemasan = remember { mutableStateOf<String?>(null) }
    //endregion

    //region State - Stok Awal
    val stokAwal = remember { mutableDoubleStateOf(0.0) }
    // Batch fields, shown for the item's latest stored batch at the target lokasi.
    val batchNoBatch = remember { mutableStateOf("") }
    val batchTglExpired = remember { mutableStateOf("") }
    val batchStok = remember { mutableDoubleStateOf(0.0) }
    //endregion

    //region State - Jenis Search
    val jenisSearchValue = remember { mutableStateOf(TextFieldValue("")) }
    //endregion

    //region Handler Functions
    val resetForm: () -> Unit = {
        isEdit.value = false
        barang.value = BarangModel(
            kode = "",
            nama = "",
            satuan = "PCS",
            hpp = 0.0,
            kuantBesar = 1,
            kuantTengah = 1,
            kuantKecil = 1
        )
        if (listJenis.value.isNotEmpty()) barang.value =
            barang.value.copy(
                jenis = listJenis.value.first().kode
            )
        if (listLokasi.value.isNotEmpty()) lokasi.value = listLokasi.value.first().kode
        // Reset data farmasi
        farmasiKategori.value = null
        farmasiBentuk.value = null
        farmasiIndikasi.value = ""
        farmasiKomposisi.value = ""
        farmasiDosis.value = ""
        farmasiAturanPakai.value = ""
        farmasiNoRegBpom.value = ""
        farmasiHet.value = ""
        farmasiKemasan.value = null
        stokAwal.doubleValue = 0.0
        if (AppState.isHardwareKeyboardAvailable()) {
            // Requested only when a hardware keyboard is reported.
            focusJenis.requestFocus()
        }
    }

    // Keeps digits only and parses the rest: Rp 12.500 gives 12500.0, and text without digits
    // gives 0.0.
    val getNum: (String) -> Double = { text -> text.replace(Regex("[^0-9]"), "").toDoubleOrNull() ?: 0.0 }

    // Bound to a fresh BarangValidator: kode and nama must be filled.
    val checkBarang = BarangValidator(getNum)::checkBarang

    val closeAddJenis: () -> Unit = { showAddJenis.value = false }

    // Replaces both master lists but leaves barang.jenis untouched. Callers set it afterwards
    // if needed.
    val loadMasters: suspend () -> Unit = {
        val db = DatabaseHelper.getDatabase()
        listJenis.value = db.getAllJenis()
        listLokasi.value = db.getAllLokasi()
    }

    // Loads a row into this form. For APOTEK it reads the pharmacy row, and for every business it
    // reads the latest batch; both use runBlocking, so the calling thread waits for the database.
    // Finally the search sheet closes and Nama gets focus.
    val onSelectBarang: (v_BarangModel) -> Unit = { item ->
        barang.value = item.toModel()
        isEdit.value = true

        // Load data Farmasi jika tipe usaha APOTEK
        if (currentTipeUsaha == "APOTEK") {
            try {
                val db = DatabaseHelper.getDatabase()
                // runBlocking waits here for the suspend lookup to finish.
                val bf = runBlocking {
                    db.findBarangFarmasiByKode(item.kode)
                }
                if (bf != null) {
                    farmasiKategori.value = bf.kategoriObat
                    farmasiBentuk.value = bf.bentukSediaan
                    farmasiIndikasi.value = bf.indikasi ?: ""
                    farmasiKomposisi.value = bf.komposisi ?: ""
                    farmasiDosis.value = bf.dosis ?: ""
                    farmasiAturanPakai.value = bf.aturanPakai ?: ""
                    farmasiNoRegBpom.value = bf.noRegBpom ?: ""
                    farmasiHet.value = bf.het?.let { formatNumber(it) } ?: ""
                    farmasiKemasan.value = bf.kemasan
                } else {
                    farmasiKategori.value = null
                    farmasiBentuk.value = null
                    farmasiIndikasi.value = ""
                    farmasiKomposisi.value = ""
                    farmasiDosis.value = ""
                    farmasiAturanPakai.value = ""
                    farmasiNoRegBpom.value = ""
                    farmasiHet.value = ""
                    farmasiKemasan.value = null
                }
            } catch (e: Exception) {
                // On failure only a message is printed, and the fields keep what they held.
                println("Error loading farmasi: ${e.message}")
            }
        }

        // Load Stok Awal
        try {
            val db = DatabaseHelper.getDatabase()
            runBlocking {
                // Ambil lokasi yang dipilih saat ini (atau default)
                val currentKodeLok = lokasi.value
                // Fetched on every call, but only used when no lokasi is selected.
                val lastHistory = db.getLastHistoryBarang(item.kode)
                // Example: with lokasi empty and the last history at GD, GD is used; with TK
                // selected, TK is used whatever the history says.
                val targetKodeLok = currentKodeLok.ifEmpty { lastHistory?.kodeLokasi ?: "" }
                // Looks up the history header of this item at that lokasi; with none, all stock
                // fields reset.
                val headerHistory = db.findHeaderHistoryBarang(item.kode, targetKodeLok)
                if (headerHistory != null) {
                    // Opening stock always resets to 0.0 here; only the batch fields come from
                    // history.
                    stokAwal.doubleValue = 0.0
                    val items = db.getItemHistoryBarangByHeader(headerHistory.idHeaderHistoryBarang)
                    val batch = items?.lastOrNull() // Ambil batch terakhir (terbaru)
                    if (batch != null) {
                        batchNoBatch.value = batch.noBatch
                        batchTglExpired.value = batch.tglExpired ?: ""
                        batchStok.doubleValue = batch.stok
                    } else {
                        batchNoBatch.value = ""
                        batchTglExpired.value = ""
                        batchStok.doubleValue = 0.0
                    }
                } else {
                    stokAwal.doubleValue = 0.0
                    batchNoBatch.value = ""
                    batchTglExpired.value = ""
                    batchStok.doubleValue = 0.0
                }
            }
        } catch (e: Exception) {
            // Any failure also clears all stock fields.
            println("Error loading stok awal: ${e.message}")
            stokAwal.doubleValue = 0.0
            batchNoBatch.value = ""
            batchTglExpired.value = ""
            batchStok.doubleValue = 0.0
        }

        if (showCariDialog.value) {
            // On narrow windows the flag is cleared only after the sheet has finished hiding, so
            // it animates out; wide windows clear it at once.
            if (!isWideScreen.value) {
                scope.launch {
                    sheetState.hide()
                }.invokeOnCompletion { showCariDialog.value = false }
            } else {
                showCariDialog.value = false
            }
        }
        scope.launch { focusNama.requestFocus() }
    }

    // Reloads masters so the new jenis is in the list, then selects it and closes the modal.
    val onJenisAdded: (JenisModel) -> Unit = { newJenis ->
        scope.launch {
            loadMasters()
            barang.value = barang.value.copy(jenis = newJenis.kode)
            closeAddJenis()
        }
    }

    // The same list content serves the wide pane and the narrow sheet.
    val barangListContent: @Composable () -> Unit = {
        barangListSection(onSelectBarang, currentTipeUsaha, searchBarangText, isWideScreen, filteredBarang, stockMap, farmasiMap, Modifier.fillMaxSize())
    }
    // Repository read from the composition local; the startup load below uses it.
    val barangRepo = LocalRepositorySwitcher.current.barangRepository
    // Runs once: masters before resetForm, which needs them for the first jenis and lokasi, then
    // the item list.
    LaunchedEffect(Unit) {
        loadMasters()
        resetForm()
        loadBarangList(barangRepo, currentTipeUsaha, listBarang, stockMap, farmasiMap)
    }
    // Refilters on a background dispatcher when the text or the list changes, and a new key
    // cancels the previous pass.
    LaunchedEffect(searchBarangText.value, listBarang.value) {
        withContext(Dispatchers.Default) { groupAndSortBarang(listBarang, searchBarangText, currentTipeUsaha, farmasiMap, filteredBarang) }
    }
    // Narrow windows only; selecting a row closes it through onSelectBarang.
    BarangSearchSheet(showCariDialog.value && !isWideScreen.value, { showCariDialog.value = false }, sheetState) { barangListContent() }
    //endregion

    //region UI Components
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Applies the Scaffold's inner padding and then the caller's padding.
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(padding)) {
                // Form Barang
                Column(modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 16.dp)) {
                    Spacer(modifier = Modifier.height(8.dp))

                    //region Form Barang
                    // Pilih jenis berdasarkan nama yang diketik
                    OutlinedTextField(
                        value = jenisSearchValue.value,
                        onValueChange = { newValue ->
                            jenisSearchValue.value = newValue
                            listJenis.value.firstOrNull { it.nama == newValue.text }?.let {
                                // Only an exact nama match sets the jenis; partial text leaves the
                                // previous jenis in place.
                                barang.value = barang.value.copy(jenis = it.kode)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusJenis)
                            .onFocusChanged { focusState ->
                                // Blok seluruh teks saat field mendapat fokus
                                if (focusState.isFocused && jenisSearchValue.value.text.isNotEmpty()) {
                                    // Selects the whole text on focus, so typing replaces the name
                                    // rather than appending to it.
                                    jenisSearchValue.value = jenisSearchValue.value.copy(
                                        selection = TextRange(0, jenisSearchValue.value.text.length)
                                    )
                                }
                            }
                    )

                    OutlinedTextField(
                        value = barang.value.nama ?: "",
                        // One line, so Enter is the Next action that runs the check.
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = {
                            scope.launch {
                                // A missing kode or nama keeps focus on Nama.
                                if (!checkBarang(barang.value)) {
                                    focusNama.requestFocus()
                                }
                            }
                        }),
                        onValueChange = { newValue ->
                            barang.value = barang.value.copy(nama = newValue.toProperCase())
                        },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusNama)
                    )
                    //endregion
                }
                // Wide windows show the list under the form, filling the remaining height; narrow
                // ones get a button that opens the sheet.
                if (isWideScreen.value) Box(Modifier.weight(1f).padding(horizontal = 8.dp)) { barangListContent() }
                else BarangButton(text = "Cari Barang", onClick = { showCariDialog.value = true }, modifier = Modifier.padding(horizontal = 8.dp))
            }

            // --- DIALOG KALKULATOR WINDOWS (OVERLAY) ---
            DialogCalculatorHarga(
                barang = barang.value,
                showCalcHarga = showCalcHarga,
                onResult = { result, margin ->
                    barang.value = barang.value.copy(harga = result)
                    showCalcHarga.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
                        // Focus returns to the price field only when a hardware keyboard is
                        // reported; dismissing does the same.
                        focusHarga.requestFocus()
                    }
                },
                onDismiss = {
                    showCalcHarga.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
                        focusHarga.requestFocus()
                    }
                }
            )

            // --- DIALOG KALKULATOR PPN (OVERLAY) ---
            DialogCalculatorPPN(
                barang = barang.value,
                showCalcPPN = showCalcPPN,
                onResult = { hargaIncPpn, _ ->
                    barang.value = barang.value.copy(harga = hargaIncPpn)
                    showCalcPPN.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
                        // As with the price calculator, the price with tax included becomes harga.
                        focusHarga.requestFocus()
                    }
                },
                onDismiss = {
                    showCalcPPN.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
                        focusHarga.requestFocus()
                    }
                }
            )

            // --- DIALOG UPGRADE (OVERLAY) ---
            DialogUpgradeContent(
                showUpgradeDialog = showUpgradeDialog,
                onDismiss = {
                    showUpgradeDialog.value = false
                    scope.launch {
                        // Closing the upgrade dialog also shows the contact-admin snackbar.
                        snackbarHostState.showUpgradeSnackbar()
                    }
                }
            )
        }
    }
    //endregion
}

//endregion

// Checks the second form's item before it moves on: kode and nama must be filled.
class BarangValidator(val getNum: (String) -> Double) {
    /**
     * True only with a non-empty kode and a nama that is neither null nor empty.
     */
    fun checkBarang(barang: BarangModel): Boolean = barang.kode.isNotEmpty() && !barang.nama.isNullOrEmpty()
}

/**
 * Adapts the argument order: the calculator reports margin then price, and onResult receives price
 * then margin. Each call remembers its own sheet state.
 */
@Composable
private fun DialogCalculatorHarga(barang: BarangModel, showCalcHarga: MutableState<Boolean>, onResult: (Double, Double) -> Unit, onDismiss: () -> Unit) =
    BarangCalcHargaDialog(showCalcHarga.value, AppState.isWideScreenState().value, rememberModalBottomSheetState(skipPartiallyExpanded = true), onDismiss, { margin, harga -> onResult(harga, margin) }, barang.hpp)

/**
 * Same adaptation for the tax calculator: the dialog gives ppn then price, and onResult gets price
 * then ppn.
 */
@Composable
private fun DialogCalculatorPPN(barang: BarangModel, showCalcPPN: MutableState<Boolean>, onResult: (Double, Double) -> Unit, onDismiss: () -> Unit) =
    BarangCalcPPNDialog(showCalcPPN.value, AppState.isWideScreenState().value, rememberModalBottomSheetState(skipPartiallyExpanded = true), onDismiss, { ppn, harga -> onResult(harga, ppn) }, barang.harga)

/**
 * The message appends the tenant's limits to a fixed text, and both close callbacks run onDismiss.
 */
@Composable
private fun DialogUpgradeContent(showUpgradeDialog: MutableState<Boolean>, onDismiss: () -> Unit) =
    BarangUpgradeDialog(showUpgradeDialog.value, AppState.isWideScreenState().value, rememberModalBottomSheetState(skipPartiallyExpanded = true),
        "Batas jumlah barang tercapai untuk paket Anda. " + TenantLimitService.describeLimits(TenantLimitService.getLimitsFromSession()), onDismiss, onDismiss)

/**
 * Suspends until the snackbar goes away, so callers launch it in a scope.
 */
suspend fun SnackbarHostState.showUpgradeSnackbar() = showSnackbar("Silakan hubungi admin untuk upgrade")

@Composable
fun BarangActionButtons(
    isWideScreen: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariDialog: MutableState<Boolean>
) {
    // On narrow screens the scan and search buttons sit in their own row
    if (!isWideScreen.value) {
        // Scan and search icons for narrow windows; on wide windows this draws nothing.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            IconButton(onClick = { showScanner.value = true }) {
                Icon(Icons.Default.QrCodeScanner, "Scan")
            }
            CommonIconButton(
                icon = Icons.Default.Search,
                onClick = { showCariDialog.value = true },
                size = 48.dp,
                padding = 12.dp
            )
        }
    }
}

/**
 * The KeyboardActionScope parameter lets it be called from a keyboard action; its only effect is
 * the focus request.
 */
fun requestFocusOnNext(focusRequester: FocusRequester, scope: KeyboardActionScope) {
    focusRequester.requestFocus()
}

/**
 * Proper-cases the name on each change.
 */
fun updateNama(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    barang.value = current.copy(
        nama = newValue.toProperCase()
    )
}

/**
 * Digits only: 15.000 gives 15000.0, and an empty field gives null.
 */
fun updateHarga(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    barang.value = current.copy(
        harga = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

/**
 * Next from Harga: with extra prices shown and customer types present, focus goes to Harga Grosir.
 * Otherwise it goes to Diskon, even when the grosir field is shown but no type exists.
 */
fun focusHargaGrosirOrDisc(
    focusHargaGrosir: FocusRequester,
    focusDisc: FocusRequester,
    showAdditionalPrices: MutableState<Boolean>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    scope: KeyboardActionScope
) {
    if (showAdditionalPrices.value && customerTypes.value.isNotEmpty()) {
        focusHargaGrosir.requestFocus()
    } else {
        focusDisc.requestFocus()
    }
}

/**
 * Digits only; an empty field gives null.
 */
fun updateHargaGrosir(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    barang.value = current.copy(
        hargaGrosir = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

/**
 * Empty text stores 0.0 rather than removing the entry, and adding the pair replaces any value
 * already held for that nama.
 */
fun updateAdditionalPrice(ct: CustomerTypeEntity, additionalPrices: MutableState<Map<String, Double>>, newValue: String) {
    val newVal = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    additionalPrices.value = additionalPrices.value + (ct.nama to newVal)
}

/**
 * No-op used as the onValueChange of read-only fields.
 */
fun ignoreInput(it: String) {}

/**
 * Digits only; an empty field gives null.
 */
fun updateStok(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    barang.value = current.copy(
        stok = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

private fun requestFocusSatuan(focusSatuan: FocusRequester) { focusSatuan.requestFocus() }

private fun requestFocusStok(focusStok: FocusRequester) { focusStok.requestFocus() }

/**
 * Same rule as updateStok, writing into the form's holder.
 */
private fun barangStokChanged(barangState: MutableState<BarangModel>, newValue: String) {
    barangState.value = barangState.value.copy(stok = newValue.filter { it.isDigit() }.toDoubleOrNull())
}

private fun barangHppChanged(barangState: MutableState<BarangModel>, newValue: String) {
    // Like stok, hpp keeps digits only, and empty input sets it to null.
    barangState.value = barangState.value.copy(
        hpp = newValue.filter { it.isDigit() }.toDoubleOrNull(),
    )
}

/**
 * Same rule as updateAdditionalPrice: empty text stores 0.0 under the type's nama.
 */
private fun additionalPriceAdded(
    customerType: CustomerTypeEntity,
    additionalPricesState: MutableState<Map<String, Double>>,
    newValue: String
) {
    val harga = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    additionalPricesState.value = additionalPricesState.value + (customerType.nama to harga)
}

/**
 * Flips the flag and ignores the requested value, so it fits the onExpandedChange signature.
 */
private fun toggleLokasiExpanded(lokasiExpandedState: MutableState<Boolean>, value: Boolean) {
    lokasiExpandedState.value = !lokasiExpandedState.value
}

private fun requestFocusDisc(focusDisc: FocusRequester) { focusDisc.requestFocus() }

/**
 * Lokasi picker for an ExposedDropdownMenuBox: a read-only anchor shows the selected lokasi nama,
 * and a menu lists all lokasi, where a choice stores its kode and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.LokasiDropdown(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpandedState: MutableState<Boolean>
) {
    // A kode with no match, or an empty list, shows Pilih Lokasi.
    val selectedName = listLokasiState.value
        .find { it.kode == lokasiState.value }
        ?.nama ?: "Pilih Lokasi"

    CommonCompactOutlinedInput(
        value = selectedName,
        onValueChange = {},
        label = "Lokasi Stock",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpandedState.value)
        }
    )

    // Dismissing closes the menu without changing the selection.
    ExposedDropdownMenu(
        expanded = lokasiExpandedState.value,
        onDismissRequest = { lokasiExpandedState.value = false }
    ) {
        listLokasiState.value.forEach { lokasiItem ->
            DropdownMenuItem(
                text = { Text(lokasiItem.nama ?: "") },
                onClick = {
                    lokasiState.value = lokasiItem.kode
                    lokasiExpandedState.value = false
                }
            )
        }
    }
}

/**
 * Empty text when the lokasi has no nama.
 */
private val LokasiModel.displayName: String
    get() = nama ?: ""

/**
 * Digits only, and empty text gives 0.0, which the Stok Awal field then shows as empty.
 */
private fun stokAwalChanged(stokAwalState: MutableDoubleState): (String) -> Unit = { newValue ->
    val value = newValue
        .filter(Char::isDigit)
        .toDoubleOrNull()
        ?: 0.0
    setStokAwal(stokAwalState, value)
}

/**
 * Keyboard Done action that launches saveBarang; the form's Stok field uses it.
 */
private fun onDoneSave(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
): (KeyboardActionScope.() -> Unit) = {
    scope.launch {
        saveBarang()
    }
}

/**
 * Keyboard action that moves focus to Satuan.
 */
private fun focusSatuanDone(
    focusSatuan: FocusRequester
): (KeyboardActionScope.() -> Unit) = {
    focusSatuan.requestFocus()
}

/**
 * Same action as onDoneSave, used by the Stok Awal field.
 */
private fun onDoneSimpan(
    scope: CoroutineScope,
    saveBarang: suspend () -> Unit
): (KeyboardActionScope.() -> Unit) = {
    scope.launch {
        saveBarang()
    }
}

/**
 * Change handler for Nama that stores the text in proper case.
 */
private fun namaChanged(barangState: MutableState<BarangModel>): (String) -> Unit = { newValue ->
    setBarang(barangState, getBarang(barangState).copy(
        nama = newValue.toProperCase()
    ))
}

/**
 * Flips the flag regardless of the requested value.
 */
private fun lokasiExpandedToggled(lokasiExpanded: MutableState<Boolean>): (Boolean) -> Unit = { setLokasiExpanded(lokasiExpanded, !isLokasiExpanded(lokasiExpanded)) }

private fun lokasiTrailingIcon(lokasiExpanded: MutableState<Boolean>): @Composable () -> Unit = {
    ExposedDropdownMenuDefaults.TrailingIcon(isLokasiExpanded(lokasiExpanded))
}

private fun lokasiItemText(item: LokasiModel): @Composable () -> Unit = { Text(text = item.displayName) }

/**
 * Stores the chosen kode and closes the menu.
 */
private fun lokasiItemClick(
    item: LokasiModel,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
): () -> Unit = {
    setLokasi(lokasiState, item.kode)
    setLokasiExpanded(lokasiExpanded, false)
}

/**
 * One menu item per lokasi, in the list's order.
 */
@Composable
private fun ColumnScope.lokasiMenuItems(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    getListLokasi(listLokasiState).forEach { item ->
        DropdownMenuItem(
            text = lokasiItemText(item),
            onClick = lokasiItemClick(item, lokasiState, lokasiExpanded)
        )
    }
}

/**
 * The same lokasi picker as LokasiDropdown, built from the smaller helpers above.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.lokasiDropdownContent(
    listLokasiState: MutableState<List<LokasiModel>>,
    lokasiState: MutableState<String>,
    lokasiExpanded: MutableState<Boolean>
) {
    // Name of the selected location, or a prompt when no location matches the code
    val selectedNama = getListLokasi(listLokasiState)
        .firstOrNull { it.kode == getLokasi(lokasiState) }
        ?.nama
        ?: "Pilih Lokasi"
    CommonCompactOutlinedInput(
        selectedNama,
        {},
        "Lokasi Stock",
        Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = lokasiTrailingIcon(lokasiExpanded)
    )
    ExposedDropdownMenu(
        expanded = isLokasiExpanded(lokasiExpanded),
        onDismissRequest = { setLokasiExpanded(lokasiExpanded, false) }
    ) {
        lokasiMenuItems(listLokasiState, lokasiState, lokasiExpanded)
    }
}

/**
 * Returns a setter lambda, which the BatchDialog callback invokes at once.
 */
private fun batchNoBatchChanged(batchNoBatchState: MutableState<String>): (String) -> Unit = {
    setBatchNoBatch(batchNoBatchState, it)
}

private fun batchTglExpiredChanged(batchTglExpiredState: MutableState<String>): (String) -> Unit = {
    setBatchTglExpired(batchTglExpiredState, it)
}

/**
 * Digits only; empty text gives 0.0, shown as an empty Stok Batch field.
 */
fun onBatchStokChange(batchStok: MutableDoubleState, newValue: String) {
    setBatchStok(batchStok, newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)
}

/**
 * Flips the menu flag whatever value ExposedDropdownMenuBox requests.
 */
fun onTipeExpandedChange(tipeExpanded: MutableState<Boolean>, expanded: Boolean) {
    setTipeExpanded(tipeExpanded, !isTipeExpanded(tipeExpanded))
}

/**
 * Tipe Produk picker: the anchor shows the label paired with barang.tipeProduk, and the menu
 * offers Default, which clears it to null, followed by each option.
 */
@Composable
fun ExposedDropdownMenuBoxScope.TipeDropdownBox(
    tipeOptions: List<String>,
    tipeLabels: List<String>,
    barang: MutableState<BarangModel>,
    tipeExpanded: MutableState<Boolean>
) {
        // Example: tipeProduk BAHAN_BAKU shows Bahan Baku, while null or an unknown code shows —
        // Default.
        val selectedLabel = tipeOptions.zip(tipeLabels).find { it.first == getBarang(barang).tipeProduk }?.second
            ?: "— Default"

        CommonCompactOutlinedInput(
            value = selectedLabel,
            onValueChange = {},
            label = "Tipe Produk",
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTipeExpanded(tipeExpanded)) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
        )

        ExposedDropdownMenu(
            expanded = isTipeExpanded(tipeExpanded),
            onDismissRequest = { setTipeExpanded(tipeExpanded, false) }
        ) {
            // Default option (clears the product type)
            DropdownMenuItem(
                text = { Text("— Default") },
                onClick = {
                    setBarang(barang, getBarang(barang).copy(tipeProduk = null))
                    setTipeExpanded(tipeExpanded, false)
                }
            )
            // zip stops at the shorter list, so an option without a label is not offered.
            tipeOptions.zip(tipeLabels).forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { 
                        setBarang(barang, getBarang(barang).copy(tipeProduk = key))
                        setTipeExpanded(tipeExpanded, false) 
                    }
                )
            }
        }
}

/**
 * Flips the kategori flag whatever value is requested.
 */
fun onKategoriExpandedChange(kategoriExpanded: MutableState<Boolean>, expanded: Boolean) {
    setKategoriExpanded(kategoriExpanded, !isKategoriExpanded(kategoriExpanded))
}

/**
 * No-op change handler for the read-only kategori anchor.
 */
fun ignoreKategoriInput(text: String) {
}

@Composable
fun KategoriTrailingIcon(kategoriExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isKategoriExpanded(kategoriExpanded))
}

@Composable
fun KategoriItemLabel(label: String) {
    Text(text = label)
}

/**
 * Stores the chosen kategori code and closes the menu.
 */
fun onKategoriSelected(value: String, farmasiKategori: MutableState<String?>, kategoriExpanded: MutableState<Boolean>) {
    setFarmasiKategori(farmasiKategori, value)
    setKategoriExpanded(kategoriExpanded, false)
}

/**
 * Kategori menu: a — Pilih — item that clears the choice to null, then one item per code and label
 * pair.
 */
@Composable
private fun ColumnScope.kategoriItems(
    kategoriOptions: List<String>,
    kategoriLabels: List<String>,
    farmasiKategori: MutableState<String?>,
    kategoriExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("— Pilih —") },
        onClick = {
            farmasiKategori.value = null
            kategoriExpanded.value = false
        },
    )
    kategoriOptions.zip(kategoriLabels).forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                farmasiKategori.value = value
                kategoriExpanded.value = false
            },
        )
    }
}

/**
 * Kategori picker: a read-only anchor shows the selected label, or — Pilih — when the code matches
 * nothing, over the kategoriItems menu.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.kategoriDropdown(
    kategoriOptions: List<String>,
    kategoriLabels: List<String>,
    farmasiKategori: MutableState<String?>,
    kategoriExpanded: MutableState<Boolean>,
) {
    CommonCompactOutlinedInput(
        // Label of the selected option, or a placeholder when nothing is chosen
        value = kategoriOptions.zip(kategoriLabels).firstOrNull { it.first == farmasiKategori.value }?.second
            ?: "— Pilih —",
        onValueChange = { },
        label = "Kategori Obat",
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = kategoriExpanded.value) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
    )
    ExposedDropdownMenu(
        expanded = kategoriExpanded.value,
        onDismissRequest = { kategoriExpanded.value = false },
    ) {
        kategoriItems(
            kategoriOptions,
            kategoriLabels,
            farmasiKategori,
            kategoriExpanded,
        )
    }
}

/**
 * Bentuk picker, following the same pattern as kategoriDropdown.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.bentukDropdown(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String?>,
    bentukExpanded: MutableState<Boolean>,
) {
    // Zips labels first and options second, so the match tests the second element and the shown
    // text is the first.
    CommonCompactOutlinedInput(
        value = bentukLabels.zip(bentukOptions).firstOrNull { (_, v) -> v == farmasiBentuk.value }?.first
            ?: "— Pilih —",
        onValueChange = { },
        label = "Bentuk Sediaan",
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = bentukExpanded.value) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
    )
    ExposedDropdownMenu(
        expanded = bentukExpanded.value,
        onDismissRequest = { bentukExpanded.value = false },
    ) {
        bentukItems(
            bentukOptions,
            bentukLabels,
            farmasiBentuk,
            bentukExpanded,
        )
    }
}

/**
 * Bentuk menu: — Pilih — clears the choice, then one item follows per option.
 */
@Composable
private fun ColumnScope.bentukItems(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String?>,
    bentukExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("— Pilih —") },
        onClick = {
            farmasiBentuk.value = null
            bentukExpanded.value = false
        },
    )
    bentukOptions.zip(bentukLabels).forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                farmasiBentuk.value = value
                bentukExpanded.value = false
            },
        )
    }
}

/**
 * Draws the pharmacy fields for a barang. Each input writes straight into the MutableState passed
 * in by the caller. barangState is only read here, to compare its harga against HET.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun barangFarmasiFields(
    farmasiKategoriState: MutableState<String?>,
    farmasiBentukState: MutableState<String?>,
    farmasiIndikasiState: MutableState<String>,
    farmasiKomposisiState: MutableState<String>,
    farmasiDosisState: MutableState<String>,
    farmasiAturanPakaiState: MutableState<String>,
    farmasiKemasanState: MutableState<String?>,
    farmasiNoRegBpomState: MutableState<String>,
    farmasiHetState: MutableState<String>,
    barangState: MutableState<BarangModel>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Data Farmasi", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)

        // Kategori Obat
        var kategoriExpanded by remember { mutableStateOf(false) }
        // Stored codes and shown labels pair by index, so the two lists must stay the same length
        // and order.
        val kategoriOptions = listOf("OBAT_BEBAS", "OBAT_TERBATAS", "OBAT_KERAS", "NARKOTIKA", "PSIKOTROPIKA", "OBAT_HERBAL")
        val kategoriLabels = listOf("Obat Bebas", "Obat Terbatas", "Obat Keras", "Narkotika", "Psikotropika", "Obat Herbal")
        ExposedDropdownMenuBox(expanded = kategoriExpanded, onExpandedChange = { kategoriExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            // Shows the label at the stored code's index. indexOf gives -1 for null or an unknown
            // code, and getOrElse then shows the raw code or an empty field. Example: OBAT_KERAS
            // is index 2 and shows Obat Keras.
            OutlinedTextField(value = kategoriLabels.getOrElse(kategoriOptions.indexOf(farmasiKategoriState.value)) { farmasiKategoriState.value ?: "" }, onValueChange = {}, label = { Text("Kategori Obat") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(kategoriExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = kategoriExpanded, onDismissRequest = { kategoriExpanded = false }) {
                // This menu has no clear item, so a kategori can be changed here but not removed;
                // resetBarang clears it.
                kategoriOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(kategoriLabels[idx], fontSize = 13.sp) }, onClick = { farmasiKategoriState.value = opt; kategoriExpanded = false }) }
            }
        }

        // Bentuk Sediaan
        var bentukExpanded by remember { mutableStateOf(false) }
        val bentukOptions = listOf("TABLET", "KAPLET", "KAPSUL", "SIRUP", "INJEKSI", "SALEP", "TETES", "SUPOSITORIA", "INHALER", "SUSPENSI")
        val bentukLabels = listOf("Tablet", "Kaplet", "Kapsul", "Sirup", "Injeksi", "Salep", "Tetes", "Suppositoria", "Inhaler", "Suspensi")
        ExposedDropdownMenuBox(expanded = bentukExpanded, onExpandedChange = { bentukExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            // Same label lookup as kategori: SIRUP is index 3 and shows Sirup.
            OutlinedTextField(value = bentukLabels.getOrElse(bentukOptions.indexOf(farmasiBentukState.value)) { farmasiBentukState.value ?: "" }, onValueChange = {}, label = { Text("Bentuk Sediaan") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(bentukExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = bentukExpanded, onDismissRequest = { bentukExpanded = false }) {
                bentukOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(bentukLabels[idx], fontSize = 13.sp) }, onClick = { farmasiBentukState.value = opt; bentukExpanded = false }) }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Free-text fields store exactly what is typed.
            CommonCompactOutlinedInput(value = farmasiIndikasiState.value, onValueChange = { farmasiIndikasiState.value = it }, label = "Indikasi", modifier = Modifier.weight(1f))
            CommonCompactOutlinedInput(value = farmasiKomposisiState.value, onValueChange = { farmasiKomposisiState.value = it }, label = "Komposisi", modifier = Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CommonCompactOutlinedInput(value = farmasiDosisState.value, onValueChange = { farmasiDosisState.value = it }, label = "Dosis", modifier = Modifier.weight(1f))
            CommonCompactOutlinedInput(value = farmasiAturanPakaiState.value, onValueChange = { farmasiAturanPakaiState.value = it }, label = "Aturan Pakai", modifier = Modifier.weight(1f))
        }

        // Kemasan
        var kemasanExpanded by remember { mutableStateOf(false) }
        val kemasanOptions = listOf("BOTOL", "STRIP", "BLISTER", "SACHET", "TUBE", "BOX")
        val kemasanLabels = listOf("Botol", "Strip", "Blister", "Sachet", "Tube", "Box")
        ExposedDropdownMenuBox(expanded = kemasanExpanded, onExpandedChange = { kemasanExpanded = it }, modifier = Modifier.fillMaxWidth()) {
            // Same label lookup for kemasan; an unknown stored code is shown raw.
            OutlinedTextField(value = kemasanLabels.getOrElse(kemasanOptions.indexOf(farmasiKemasanState.value)) { farmasiKemasanState.value ?: "" }, onValueChange = {}, label = { Text("Kemasan") }, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(kemasanExpanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(), textStyle = MaterialTheme.typography.bodySmall, singleLine = true)
            ExposedDropdownMenu(expanded = kemasanExpanded, onDismissRequest = { kemasanExpanded = false }) {
                kemasanOptions.forEachIndexed { idx, opt -> DropdownMenuItem(text = { Text(kemasanLabels[idx], fontSize = 13.sp) }, onClick = { farmasiKemasanState.value = opt; kemasanExpanded = false }) }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CommonCompactOutlinedInput(value = farmasiNoRegBpomState.value, onValueChange = { farmasiNoRegBpomState.value = it }, label = "No. Reg BPOM", modifier = Modifier.weight(1f))
            // HET text is stored unfiltered; it is parsed only for the warning below and at save.
            CommonCompactOutlinedInput(value = farmasiHetState.value, onValueChange = { farmasiHetState.value = it }, label = "HET", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }

        // HET Warning
        val hetVal = farmasiHetState.value.toDoubleOrNull()
        // Shown when the selling price exceeds HET; a missing price counts as 0 and cannot trigger
        // it. Example: harga 15000 with HET 12000 shows the warning.
        if (hetVal != null && (barangState.value.harga ?: 0.0) > hetVal) {
            Text("⚠ Harga jual di atas HET (Rp ${formatNumber(hetVal)})", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Stores the typed TextFieldValue first, so the field always echoes the input and its cursor.
 */
private fun onSupplierSearchChange(
    supplierSearchValue: MutableState<TextFieldValue>,
    supplierList: MutableState<List<SupplierModel>>,
    barang: MutableState<BarangModel>,
    newValue: TextFieldValue
) {
    supplierSearchValue.value = newValue
    // Link the supplier only when the typed text matches a supplier name exactly
    val match = supplierList.value.firstOrNull { it.nama == newValue.text }
    // With no match the previous supplier is kept, so editing the text away from a supplier
    // name does not unlink it.
    match?.let {
        val b = barang.value
        barang.value = b.copy(supplier = it.kode)
    }
}

/**
 * Check boxes map true to 1 and false to 0.
 */
private fun onStatusChange(barang: MutableState<BarangModel>, it: Boolean) {
    barang.value = barang.value.copy(status = if (it) 1 else 0)
}

private fun onLacakChange(barang: MutableState<BarangModel>, it: Boolean) {
    barang.value = barang.value.copy(lacak = if (it) 1 else 0)
}

private fun onGrosirChange(barang: MutableState<BarangModel>, it: Boolean) {
    barang.value = barang.value.copy(grosir = if (it) 1 else 0)
}

/**
 * Draws the toast with the level held at the time it composes.
 */
@Composable
private fun SnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    CustomToastSnackbar(data, toastLevel.value)
}

// State getters and setters used by the barang screen.
private fun isLokasiExpanded(lokasiExpanded: MutableState<Boolean>) = lokasiExpanded.value
private fun setLokasiExpanded(lokasiExpanded: MutableState<Boolean>, expanded: Boolean) { lokasiExpanded.value = expanded }
/**
 * Same read and write as the pair above.
 */
private fun getLokasiExpandedAlt(lokasiExpanded: MutableState<Boolean>) = lokasiExpanded.value
private fun setLokasiExpandedAlt(lokasiExpanded: MutableState<Boolean>, expanded: Boolean) { lokasiExpanded.value = expanded }
private fun isKategoriExpanded(kategoriExpanded: MutableState<Boolean>) = kategoriExpanded.value
private fun setKategoriExpanded(kategoriExpanded: MutableState<Boolean>, expanded: Boolean) { kategoriExpanded.value = expanded }
private fun isBentukExpanded(bentukExpanded: MutableState<Boolean>) = bentukExpanded.value
private fun setBentukExpanded(bentukExpanded: MutableState<Boolean>, expanded: Boolean) { bentukExpanded.value = expanded }
private fun isKemasanExpanded(kemasanExpanded: MutableState<Boolean>) = kemasanExpanded.value
private fun setKemasanExpanded(kemasanExpanded: MutableState<Boolean>, expanded: Boolean) { kemasanExpanded.value = expanded }
private fun isTipeExpanded(tipeExpanded: MutableState<Boolean>) = tipeExpanded.value
private fun setTipeExpanded(tipeExpanded: MutableState<Boolean>, expanded: Boolean) { tipeExpanded.value = expanded }

private fun getIsWideScreen(isWideScreen: State<Boolean>) = isWideScreen.value

private fun getToastLevel(toastLevel: MutableState<ToastLevel>) = toastLevel.value
/**
 * Public, unlike most setters here.
 */
fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }

private fun getListJenis(listJenis: MutableState<List<JenisModel>>) = listJenis.value
private fun setListJenis(listJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) { listJenis.value = list }
private fun getListLokasi(listLokasi: MutableState<List<LokasiModel>>) = listLokasi.value
private fun setListLokasi(listLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { listLokasi.value = list }
private fun getListSupplier(listSupplier: MutableState<List<SupplierModel>>) = listSupplier.value
private fun setListSupplier(listSupplier: MutableState<List<SupplierModel>>, list: List<SupplierModel>) { listSupplier.value = list }
fun getListBarang(listBarang: MutableState<List<v_BarangModel>>) = listBarang.value
fun setListBarang(listBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) { listBarang.value = list }
private fun getFilteredBarang(filteredBarang: MutableState<List<v_BarangModel>>) = filteredBarang.value
fun setFilteredBarang(filteredBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) { filteredBarang.value = list }
fun getStockMap(stockMap: MutableState<Map<String, List<StockPerLokasi>>>) = stockMap.value
fun setStockMap(stockMap: MutableState<Map<String, List<StockPerLokasi>>>, map: Map<String, List<StockPerLokasi>>) { stockMap.value = map }
fun getFarmasiMap(farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>) = farmasiMap.value
fun setFarmasiMap(farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>, map: Map<String, BarangFarmasiEntity>) { farmasiMap.value = map }

fun getSearchBarangText(searchBarangText: MutableState<String>) = searchBarangText.value
private fun setSearchBarangText(searchBarangText: MutableState<String>, text: String) { searchBarangText.value = text }
private fun getFarmasiKategori(farmasiKategori: MutableState<String?>) = farmasiKategori.value
private fun setFarmasiKategori(farmasiKategori: MutableState<String?>, text: String?) { farmasiKategori.value = text }
private fun getFarmasiBentuk(farmasiBentuk: MutableState<String?>) = farmasiBentuk.value
private fun setFarmasiBentuk(farmasiBentuk: MutableState<String?>, text: String?) { farmasiBentuk.value = text }
private fun getFarmasiIndikasi(farmasiIndikasi: MutableState<String>) = farmasiIndikasi.value
private fun setFarmasiIndikasi(farmasiIndikasi: MutableState<String>, text: String) { farmasiIndikasi.value = text }
private fun getFarmasiKomposisi(farmasiKomposisi: MutableState<String>) = farmasiKomposisi.value
private fun setFarmasiKomposisi(farmasiKomposisi: MutableState<String>, text: String) { farmasiKomposisi.value = text }
private fun getFarmasiDosis(farmasiDosis: MutableState<String>) = farmasiDosis.value
private fun setFarmasiDosis(farmasiDosis: MutableState<String>, text: String) { farmasiDosis.value = text }
private fun getFarmasiAturanPakai(farmasiAturanPakai: MutableState<String>) = farmasiAturanPakai.value
private fun setFarmasiAturanPakai(farmasiAturanPakai: MutableState<String>, text: String) { farmasiAturanPakai.value = text }
private fun getFarmasiNoRegBpom(farmasiNoRegBpom: MutableState<String>) = farmasiNoRegBpom.value
private fun setFarmasiNoRegBpom(farmasiNoRegBpom: MutableState<String>, text: String) { farmasiNoRegBpom.value = text }
private fun getFarmasiHet(farmasiHet: MutableState<String>) = farmasiHet.value
private fun setFarmasiHet(farmasiHet: MutableState<String>, text: String) { farmasiHet.value = text }
private fun getFarmasiKemasan(farmasiKemasan: MutableState<String?>) = farmasiKemasan.value
private fun setFarmasiKemasan(farmasiKemasan: MutableState<String?>, text: String?) { farmasiKemasan.value = text }

/**
 * Whole-model read and write; callers copy the current model and write the copy back.
 */
fun getBarang(barang: MutableState<BarangModel>) = barang.value
fun setBarang(barang: MutableState<BarangModel>, model: BarangModel) { barang.value = model }
fun getLokasi(lokasi: MutableState<String>) = lokasi.value
private fun setLokasi(lokasi: MutableState<String>, text: String) { lokasi.value = text }
private fun getJenisSearchValue(jenisSearchValue: MutableState<TextFieldValue>) = jenisSearchValue.value
private fun setJenisSearchValue(jenisSearchValue: MutableState<TextFieldValue>, value: TextFieldValue) { jenisSearchValue.value = value }
private fun getSupplierSearchValue(supplierSearchValue: MutableState<TextFieldValue>) = supplierSearchValue.value
private fun setSupplierSearchValue(supplierSearchValue: MutableState<TextFieldValue>, value: TextFieldValue) { supplierSearchValue.value = value }
fun getStokAwal(stokAwal: MutableDoubleState) = stokAwal.doubleValue
fun setStokAwal(stokAwal: MutableDoubleState, value: Double) { stokAwal.doubleValue = value }
fun getBatchNoBatch(batchNoBatch: MutableState<String>) = batchNoBatch.value

// Bentuk sediaan dropdown and kemasan dropdown with their helpers.

private const val BENTUK_SEDIAAN_PLACEHOLDER = "— Pilih —"

/**
 * Bentuk picker variant that reads and writes through the getter and setter helpers and falls back
 * to BENTUK_SEDIAAN_PLACEHOLDER.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.BentukDropdownMenuBox(
    bentukOptions: List<String>,
    bentukLabels: List<String>,
    farmasiBentuk: MutableState<String?>,
    bentukExpanded: MutableState<Boolean>
) {
    // A null code, or one with no matching label, shows the placeholder.
    val selectedBentukLabel = bentukOptions.zip(bentukLabels)
        .firstOrNull { (value, _) -> value == getFarmasiBentuk(farmasiBentuk) }
        ?.second ?: BENTUK_SEDIAAN_PLACEHOLDER

    CommonCompactOutlinedInput(
        value = selectedBentukLabel,
        onValueChange = ::ignoreInput,
        label = "Bentuk Sediaan",
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(isBentukExpanded(bentukExpanded)) }
    )
    ExposedDropdownMenu(
        expanded = isBentukExpanded(bentukExpanded),
        onDismissRequest = { setBentukExpanded(bentukExpanded, false) }
    ) {
        bentukItems(bentukOptions, bentukLabels, farmasiBentuk, bentukExpanded)
    }
}

/**
 * Change handlers that store the text as typed.
 */
private fun farmasiIndikasiChanged(farmasiIndikasi: MutableState<String>, value: String) = setFarmasiIndikasi(farmasiIndikasi, value)

private fun farmasiKomposisiChanged(farmasiKomposisi: MutableState<String>, value: String) = setFarmasiKomposisi(farmasiKomposisi, value)

private fun farmasiDosisChanged(farmasiDosis: MutableState<String>, value: String) = setFarmasiDosis(farmasiDosis, value)

private fun farmasiAturanPakaiChanged(farmasiAturanPakai: MutableState<String>, value: String) = setFarmasiAturanPakai(farmasiAturanPakai, value)

/**
 * Flips the kemasan flag and ignores the requested value.
 */
private fun toggleKemasanExpanded(kemasanExpanded: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") expanded: Boolean) {
    setKemasanExpanded(kemasanExpanded, !isKemasanExpanded(kemasanExpanded))
}

/**
 * No-op change handler for the read-only kemasan anchor.
 */
private fun ignoreKemasanInput(@Suppress("UNUSED_PARAMETER") value: String) = Unit

@Composable
private fun KemasanTrailingIcon(kemasanExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isKemasanExpanded(kemasanExpanded))
}

@Composable
private fun KemasanOptionLabel(label: String) {
    Text(label)
}

/**
 * Stores the chosen kemasan code and closes the menu.
 */
private fun selectKemasan(
    value: String,
    farmasiKemasan: MutableState<String?>,
    kemasanExpanded: MutableState<Boolean>
) {
    setFarmasiKemasan(farmasiKemasan, value)
    setKemasanExpanded(kemasanExpanded, false)
}

/**
 * Kemasan menu: — Tidak Ada — clears the choice to null, then one item follows per code and label
 * pair.
 */
@Composable
private fun ColumnScope.KemasanMenuItems(
    kemasanOptions: List<String>,
    kemasanLabels: List<String>,
    farmasiKemasan: MutableState<String?>,
    kemasanExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("— Tidak Ada —") },
        onClick = { setFarmasiKemasan(farmasiKemasan, null); setKemasanExpanded(kemasanExpanded, false) },
    )
    kemasanOptions.zip(kemasanLabels).forEach { (value, label) ->
        DropdownMenuItem(
            text = { KemasanOptionLabel(label) },
            onClick = { selectKemasan(value, farmasiKemasan, kemasanExpanded) }
        )
    }
}

// Content of the kemasan (packaging) dropdown: a read-only input showing the selected label
// and the menu with the kemasan options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.kemasanDropdownContent(
    kemasanOptions: List<String>,
    kemasanLabels: List<String>,
    farmasiKemasan: MutableState<String?>,
    kemasanExpanded: MutableState<Boolean>
) {
    // Label of the selected kemasan, or a placeholder when nothing matches
    val selectedLabel = kemasanOptions.zip(kemasanLabels)
        .firstOrNull { it.first == getFarmasiKemasan(farmasiKemasan) }
        ?.second ?: "\u2014 Pilih \u2014"
    // Remembered, so the same handler instance is passed on each recomposition.
    CommonCompactOutlinedInput(
        selectedLabel,
        remember { { value: String -> ignoreKemasanInput(value) } },
        "Kemasan",
        Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = { KemasanTrailingIcon(kemasanExpanded) }
    )
    // The dismiss lambda is remembered too; it closes the menu without changing the choice.
    ExposedDropdownMenu(
        expanded = isKemasanExpanded(kemasanExpanded),
        onDismissRequest = remember { { setKemasanExpanded(kemasanExpanded, false) } }
    ) {
        KemasanMenuItems(kemasanOptions, kemasanLabels, farmasiKemasan, kemasanExpanded)
    }
}

private fun onFarmasiNoRegBpomChange(farmasiNoRegBpom: MutableState<String>, value: String) {
    setFarmasiNoRegBpom(farmasiNoRegBpom, value)
}

/**
 * Stores the HET text as typed; it is parsed later.
 */
private fun onFarmasiHetChange(farmasiHet: MutableState<String>, value: String) {
    setFarmasiHet(farmasiHet, value)
}

// Puts the scanned barcode into the current barang, checks it, then closes the scanner.
private fun onBarcodeScanned(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>,
    checkBarang: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    barcode: String
) {
    // Writes the scanned text into barcode, unlike the screen's scanner dialog, which writes it
    // into kode.
    barang.value = barang.value.copy(barcode = barcode)
    scope.launch {
        checkBarang()
        focusNama.requestFocus() // fokus ke Nama Barang
    }
    // The scanner closes at once, while the lookup continues in the launched coroutine.
    showScanner.value = false

}
/**
 * Prints labels for the item in the form, with a new printer each time. The name falls back to the
 * kode, and a missing price prints as 0.0. The toast is queued after the print call returns, and
 * an exception from the printer reaches the caller, which shows it.
 */
private fun printBarangLabel(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>,
    snackbarHostState: SnackbarHostState,
    showPrice: Boolean,
    labelSize: LabelSize
) {
    val printer = BarcodeLabelPrinter()
    printer.printLabelsFromBarang(
        barang.value.kode,
        barang.value.nama ?: barang.value.kode,
        barang.value.harga ?: 0.0,
        showPrice,
        labelSize
    )
    scope.launch {
        snackbarHostState.showSnackbar("Label dicetak")
    }
}

/**
 * Passes every argument through to the main BarangScreen, so onResult gets the saved row.
 */
@Composable
private fun recallBarangScreen(onBack: () -> Unit, onResult: (v_BarangModel) -> Unit, initialKode: String?, initialNama: String?, initialHpp: Double?, initialSatuan: String?, initialBarcode: String?, showList: Boolean){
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

/**
 * Writes the search text, and the filtering effect reacts to the change.
 */
private fun onSearchChange(searchBarangText: MutableState<String>, it: String) {
    searchBarangText.value = it
}

/**
 * Rows for the narrow search sheet: one per filtered item, with its stock and pharmacy entry
 * looked up by kode, and a Tidak ada barang row when the filter leaves nothing.
 */
private fun LazyListScope.barangListItems(
    filteredBarang: MutableState<List<v_BarangModel>>,
    onSelectBarang: (v_BarangModel) -> Unit,
    currentTipeUsaha: String,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>
) {
    // Read while the list content is built, so a new filter result rebuilds the rows.
    val items = filteredBarang.value
    itemsIndexed(items) { index, barangItem ->
        barangRowItem(
            index = index,
            barang = barangItem,
            currentTipeUsaha = currentTipeUsaha,
            stokLokal = stockMap.value[barangItem.kode],
            farmasi = farmasiMap.value[barangItem.kode],
            onClick = { onSelectBarang(barangItem) }
        )
    }
    // Placeholder row when no barang matches the search
    if (filteredBarang.value.isEmpty()) {
        // Shown only when no item matches.
        item {
            Text("Tidak ada barang")
        }
    }
}
