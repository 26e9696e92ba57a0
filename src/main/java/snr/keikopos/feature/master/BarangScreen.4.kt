package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.AppState
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel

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
    val listLokasi = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    val filteredBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val stockMap = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    //endregion

    //region State - Selected Items
    val barang = remember { mutableStateOf(BarangModel()) }
    // Holds the kode of the chosen lokasi. It stays empty until resetForm runs with a non-empty
    // listLokasi.
    val lokasi = remember { mutableStateOf("") }
    val isEdit = remember { mutableStateOf(false) }
    val showCariDialog = remember { mutableStateOf(false) }
    //endregion

    //region State - Focus
    val focusNama = remember { FocusRequester() }
    val focusJenis = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    //endregion

    //region State - Calculator & Dialogs
    val showCalcHarga = remember { mutableStateOf(false) }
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
            kodeBarang = "",
            namaBarang = "",
            satuan = "PCS",
            hargaBeli = 0.0,
            kuantBesar = 1,
            kuantTengah = 1,
            kuantKecil = 1
        )
        if (listJenis.value.isNotEmpty()) barang.value =
            barang.value.copy(
                kodeJenis = listJenis.value.first().kode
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
        farmasiKemasan.value = null
        stokAwal.doubleValue = 0.0
        if (AppState.isHardwareKeyboardAvailable()) {
            // After a reset, focus starts at jenis only when a hardware keyboard is available.
            focusJenis.requestFocus()
        }
    }

    // Keeps digits only, so "Rp 12.500" gives 12500.0, and "1.250,75" gives 125075.0. Text with no
    // digits gives 0.0.
    val getNum: (String) -> Double = { text -> text.replace(Regex("[^0-9]"), "").toDoubleOrNull() ?: 0.0 }

    // Bound to a fresh BarangValidator that uses the same digit-only parsing as getNum.
    val checkBarang = BarangValidator(getNum)::checkBarang

    val closeAddJenis: () -> Unit = { showAddJenis.value = false }

    // Replaces both master lists but leaves barang.kodeJenis untouched. Callers set it afterwards
    // if needed.
    val loadMasters: suspend () -> Unit = {
        val db = DatabaseHelper.getDatabase()
        listJenis.value = db.getAllJenis()
        listLokasi.value = db.getAllLokasi()
    }

    // Loads the picked item into the form in edit mode. The farmasi and stok lookups run
    // synchronously, so all fields are filled before the search sheet closes and focus moves to
    // nama.
    val onSelectBarang: (v_BarangModel) -> Unit = { item ->
        barang.value = item.toModel()
        isEdit.value = true

        // Load data Farmasi jika tipe usaha APOTEK
        if (currentTipeUsaha == "APOTEK") {
            try {
                val db = DatabaseHelper.getDatabase()
                // runBlocking holds the calling thread until the farmasi query returns. Otherwise
                // the fields could still be empty when the stok section below runs.
                val bf = runBlocking {
                    db.findBarangFarmasiByKode(item.kodeBarang ?: "")
                }
                if (bf != null) {
                    farmasiKategori.value = bf.kategoriObat
                    farmasiBentuk.value = bf.bentukSediaan
                    farmasiIndikasi.value = bf.indikasi ?: ""
                    farmasiKomposisi.value = bf.komposisi ?: ""
                    farmasiDosis.value = bf.dosis ?: ""
                    farmasiAturanPakai.value = bf.aturanPakai ?: ""
                    farmasiNoRegBpom.value = bf.noRegBpom ?: ""
                    // A null het shows as empty text; otherwise it is shown through formatNumber.
                    farmasiHet.value = bf.het?.let { formatNumber(it) } ?: ""
                    farmasiKemasan.value = bf.kemasan
                } else {
                    // No farmasi record means every farmasi field is cleared, so values from the
                    // previously selected item are not shown for this one.
                    farmasiKategori.value = null
                    farmasiBentuk.value = null
                    farmasiIndikasi.value = ""
                    farmasiKomposisi.value = ""
                    farmasiDosis.value = ""
                    farmasiAturanPakai.value = ""
                    farmasiNoRegBpom.value = ""
                    farmasiHet.value = ""
                    farmasiKemasan.value = null
                    farmasiKemasan.value = null
                }
            } catch (e: Exception) {
                // On failure only the message is printed; the farmasi fields keep whatever they
                // held before.
                println("Error loading farmasi: ${e.message}")
            }
        }

        // Load Stok Awal
        try {
            val db = DatabaseHelper.getDatabase()
            runBlocking {
                // Ambil lokasi yang dipilih saat ini (atau default)
                val currentKodeLok = lokasi.value
                val lastHistory = db.getLastHistoryBarang(item.kodeBarang ?: "")
                // With no lokasi chosen, the lokasi of the item's last history is used instead. If
                // there is no history either, an empty kode is passed.
                val targetKodeLok = currentKodeLok.ifEmpty { lastHistory?.kodeLokasi ?: "" }
                val hh = db.findHeaderHistoryBarang(item.kodeBarang ?: "", targetKodeLok)
                if (hh != null) {
                    // stokAwal is zeroed even when a header exists; only the batch fields take
                    // values from stored data.
                    stokAwal.doubleValue = 0.0
                    val items = db.getItemHistoryBarangByHeader(hh.idHeaderHistoryBarang)
                    // The last element is taken as the newest batch, so this depends on the order
                    // the query returns. A null or empty list clears the batch fields.
                    val batch = items?.lastOrNull() // Ambil batch terakhir (terbaru)
                    if (batch != null) {
                        batchNoBatch.value = batch.noBatch
                        batchTglExpired.value = batch.tglExp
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
            // Any failure in the stok lookup leaves all stok and batch fields at their empty
            // defaults.
            println("Error loading stok awal: ${e.message}")
            stokAwal.doubleValue = 0.0
            batchNoBatch.value = ""
            batchTglExpired.value = ""
            batchStok.doubleValue = 0.0
        }

        if (showCariDialog.value) {
            // On narrow screens the search is a bottom sheet. The flag is cleared only after the
            // hide animation completes, so the sheet is not removed mid-animation.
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

    val onJenisAdded: (JenisModel) -> Unit = { newJenis ->
        scope.launch {
            // Masters are reloaded first so listJenis already contains the new jenis when its kode
            // is assigned and the dialog closes.
            loadMasters()
            barang.value = barang.value.copy(kodeJenis = newJenis.kode)
            closeAddJenis()
        }
    }

    val barangListContent: @Composable () -> Unit = {
        BarangListSection()
    }
    //endregion

    //region UI Components
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { keikoPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Both the inner Scaffold padding and the caller's padding are applied, so content
            // clears both sets of bars.
            Column(modifier = Modifier.fillMaxSize().padding(keikoPadding).padding(padding)) {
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
                                barang.value = barang.value.copy(kodeJenis = it.kode)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusJenis)
                            .onFocusChanged { focusState ->
                                // Blok seluruh teks saat field mendapat fokus
                                if (focusState.isFocused && jenisSearchValue.value.text.isNotEmpty()) {
                                    // Selects the whole text on focus so typing replaces it. Empty
                                    // text is skipped because there is nothing to select.
                                    jenisSearchValue.value = jenisSearchValue.value.copy(
                                        selection = TextRange(0, jenisSearchValue.value.text.length)
                                    )
                                }
                            }
                    )

                    OutlinedTextField(
                        value = barang.value.namaBarang,
                        keyboardActions = KeyboardActions(onNext = {
                            scope.launch {
                                // If the check fails, focus returns to nama instead of moving to
                                // the next field.
                                if (!checkBarang(barang.value)) {
                                    focusNama.requestFocus()
                                }
                            }
                        }),
                        onValueChange = { newValue ->
                            barang.value = barang.value.copy(namaBarang = toProperCase(newValue))
                        },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusNama)
                    )
                    //endregion
                }
            }

            // --- DIALOG KALKULATOR WINDOWS (OVERLAY) ---
            DialogCalculatorHarga(
                barang = barang.value,
                showCalcHarga = showCalcHarga,
                onResult = { result, margin ->
                    barang.value = barang.value.copy(hargaJualExc = result)
                    showCalcHarga.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
                        // Focus returns to harga only when a hardware keyboard is available;
                        // otherwise no field takes focus after the calculator closes.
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
                    barang.value = barang.value.copy(hargaJualExc = hargaIncPpn)
                    showCalcPPN.value = false
                    if (AppState.isHardwareKeyboardAvailable()) {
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
                        // The upgrade snackbar is shown every time this dialog is dismissed.
                        snackbarHostState.showUpgradeSnackbar()
                    }
                }
            )
        }
    }
    //endregion
}

//endregion
