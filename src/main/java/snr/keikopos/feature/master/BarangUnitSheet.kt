package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.barangUnitDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangUnitSheet(show: Boolean, onDismiss: () -> Unit, kodeBarang: String, snackbarHostState: SnackbarHostState) {
    if (!show) return
    val scope = rememberCoroutineScope()
    val dao = DatabaseHelper.getDatabase().barangUnitDao()
    val editId = remember { mutableStateOf<String?>(null) }
    val form = List(6) { remember { mutableStateOf("") } }
    val (formBarcode, formNama, formStok, formHarga, formKodeProduksi) = form
    val formLokasi = form[5]
    val showForm = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val unitList = remember { mutableStateOf(listOf<BarangUnitEntity>()) }
    LaunchedEffect(kodeBarang) { unitList.value = dao.selectByBarang(kodeBarang) }
    val simpan: () -> Unit = {
        if (kodeBarang.isBlank() || formBarcode.value.isBlank()) {
            scope.launch { snackbarHostState.showSnackbar(SheetMessage("Kode barang dan barcode unit wajib diisi", ToastLevel.Danger)) }
        } else {
            val old = unitList.value.find { it.id == editId.value }
            dao.upsert(
                BarangUnitEntity(
                    old?.id ?: UUID.randomUUID().toString(), kodeBarang, formBarcode.value.trim(), formNama.value.trim().ifEmpty { null },
                    formStok.value.toIntOrNull() ?: 1, formHarga.value.toDoubleOrNull(), formLokasi.value.trim().ifEmpty { null },
                    old?.status ?: "TERSEDIA", formKodeProduksi.value.trim().ifEmpty { null },
                    old?.tanggalMasuk ?: LocalDate.now().toString(), old?.createdAt ?: System.currentTimeMillis()
                )
            )
            unitList.value = dao.selectByBarang(kodeBarang)
            showForm.value = false
            scope.launch { snackbarHostState.showSnackbar("Unit disimpan") }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Unit $kodeBarang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                TextButton({ form.forEach { it.value = "" }; formStok.value = "1"; editId.value = null; showForm.value = true }) { Text("+ Tambah Unit") }
            }
            if (showForm.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactOutlinedInput(value = formBarcode.value, onValueChange = { formBarcode.value = it }, label = "Barcode Unit", modifier = Modifier.weight(1f))
                    CommonCompactOutlinedInput(value = formNama.value, onValueChange = { formNama.value = it }, label = "Nama Unit", modifier = Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactOutlinedInput(value = formStok.value, onValueChange = { formStok.value = it }, label = "Qty", modifier = Modifier.weight(1f))
                    CommonCompactOutlinedInput(value = formHarga.value, onValueChange = { formHarga.value = it }, label = "HPP", modifier = Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommonCompactOutlinedInput(value = formKodeProduksi.value, onValueChange = { formKodeProduksi.value = it }, label = "Kode Produksi", modifier = Modifier.weight(1f))
                    CommonCompactOutlinedInput(value = formLokasi.value, onValueChange = { formLokasi.value = it }, label = "Lokasi", modifier = Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton({ showForm.value = false }) { Text("Batal") }
                    TextButton(simpan) { Text("Simpan Unit") }
                }
            }
            val items = unitList.value
            if (items.isEmpty()) Text("Belum ada unit")
            val row = BarangUnitSheetItem(
                items, scope, kodeBarang, snackbarHostState, editId, formBarcode, formNama, formStok, formHarga,
                formKodeProduksi, formLokasi, showForm, isLoading, unitList
            )
            val key = BarangUnitSheetKeyFunction({ it.id }, items)
            LazyColumn(Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(items.size, key = { key(it) ?: it }, contentType = BarangUnitSheetContentTypeFunction(BarangUnitSheetDefaultContentType, items)) { i -> row(this, i) }
            }
            // The sheet's own toast: the screen's sits under the sheet. A message without a level is a success.
            SnackbarHost(snackbarHostState) { CustomToastSnackbar(it, (it.visuals as? SheetMessage)?.level ?: ToastLevel.Success) }
        }
    }
}

@Composable
fun BarangUnitCardContent(
    unit: BarangUnitEntity,
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    editId: MutableState<String?>,
    formBarcode: MutableState<String>,
    formNama: MutableState<String>,
    formStok: MutableState<String>,
    formHarga: MutableState<String>,
    formKodeProduksi: MutableState<String>,
    formLokasi: MutableState<String>,
    showForm: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    unitList: MutableState<List<BarangUnitEntity>>
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${unit.barcode}${unit.namaUnit?.let { " - $it" } ?: ""}", fontWeight = FontWeight.Bold)
            Text(
                "Qty: ${unit.qty}  HPP: ${unit.hpp?.let { "Rp" + formatDecimal(it, 0) } ?: "-"}  Lokasi: ${unit.lokasi ?: "-"}  " +
                    "Kode Produksi: ${unit.kodeProduksi ?: "-"}  ${unit.status}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton({
            editId.value = unit.id
            formBarcode.value = unit.barcode
            formNama.value = unit.namaUnit ?: ""
            formStok.value = unit.qty.toString()
            formHarga.value = unit.hpp?.let(::formatNumber) ?: ""
            formKodeProduksi.value = unit.kodeProduksi ?: ""
            formLokasi.value = unit.lokasi ?: ""
            showForm.value = true
        }) { editIcon() }
        IconButton(BarangUnitDeleteAction(unit, scope, kodeBarang, snackbarHostState, isLoading, unitList), enabled = !isLoading.value) { deleteIcon() }
    }
}

fun deleteBarangUnit(
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    unitList: MutableState<List<BarangUnitEntity>>,
    unitId: String
) {
    scope.launch {
        isLoading.value = true
        val dao = DatabaseHelper.getDatabase().barangUnitDao()
        dao.delete(unitId)
        unitList.value = dao.selectByBarang(kodeBarang)
        isLoading.value = false
        snackbarHostState.showSnackbar("Unit dihapus")
    }
}
