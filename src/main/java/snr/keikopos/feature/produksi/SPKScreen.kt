/*
 * Holds every piece of the work-order form's state in remembered variables inside one composable,
 * and changes it only through the local functions and click handlers. The two lambdas `form` and
 * `daftar` read that shared state and are laid out side by side or stacked, depending on
 * `AppState`'s wide-screen flag. Database lookups run through the DAO during composition, wrapped
 * in `remember` keyed on the search text, so a query reruns only when its key changes. Saving
 * bumps a counter that is also a key of the list query, which makes the saved-orders list reload.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KodeNama
import snr.keikopos.db.SpkBahan
import snr.keikopos.db.produksiJurnalDao
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.rememberToast
import snr.keikopos.global.formatNumber
import snr.keikopos.util.BackHandler

/**
 * Work orders (SPK): a product that has a BOM, its quantity and rekanan, and the materials the BOM
 * gives for that quantity, which may be edited before the order is saved. Saved orders are listed
 * and searched beside the form.
 */
@Composable
fun SPKScreen(onBack: () -> Unit) {
    BackHandler { onBack() }
    // The DAO is fetched once per composition lifetime, and every handler below shares it.
    val dao = remember { DatabaseHelper.getDatabase().produksiJurnalDao() }
    val toast = rememberToast()
    val isWideScreen by AppState.isWideScreenState()
    var produkSearch by remember { mutableStateOf("") }
    var produk by remember { mutableStateOf<KodeNama?>(null) }
    var qtyText by remember { mutableStateOf("1") }
    var rekanan by remember { mutableStateOf<KodeNama?>(null) }
    var showRekanan by remember { mutableStateOf(false) }
    var bahan by remember { mutableStateOf(listOf<SpkBahan>()) }
    var bahanSearch by remember { mutableStateOf("") }
    var bahanPick by remember { mutableStateOf<KodeNama?>(null) }
    var bahanQty by remember { mutableStateOf("1") }
    var spkSearch by remember { mutableStateOf("") }
    // It carries no data itself; `buatSpk` increments it so the `remember` on the next line
    // re-queries, even when the search text has not changed.
    var refresh by remember { mutableIntStateOf(0) }
    // A new value of either key reruns `searchSpk`; otherwise the cached list is reused across
    // recompositions.
    val spkList = remember(spkSearch, refresh) { dao.searchSpk(spkSearch) }

    // It accepts a comma as the decimal mark, so "1,5" gives 1.5. A non-number, zero or a negative
    // value gives null, so callers treat "0", "-2" and "" alike as invalid.
    fun parse(text: String) = text.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    // The materials follow the BOM whenever the product or its quantity changes.
    fun hitungBahan() {
        // With no product or an invalid quantity the list becomes empty, e.g. typing "0" clears
        // it. Any rows added or removed by hand are replaced by the BOM result.
        bahan = produk?.let { p -> parse(qtyText)?.let { dao.bahanOf(p.kode, it) } } ?: emptyList()
    }
    fun tambahBahan() {
        // Each guard shows a warning and leaves the function without changing state.
        val pick = bahanPick ?: return toast.show("Pilih bahan terlebih dahulu", ToastLevel.Warning)
        val q = parse(bahanQty) ?: return toast.show("Qty bahan tidak valid", ToastLevel.Warning)
        // A material already in the list is merged by `kodeBarang` rather than duplicated: an
        // existing qty of 2 plus an added 3 gives one row of 5.
        bahan = if (bahan.any { it.kodeBarang == pick.kode }) {
            bahan.map { if (it.kodeBarang == pick.kode) it.copy(qty = it.qty + q) else it }
        } else bahan + SpkBahan(pick.kode, pick.nama, q)
        // This resets the picker so the next material starts from an empty search and a qty of
        // "1".
        bahanPick = null; bahanSearch = ""; bahanQty = "1"
    }
    fun buatSpk() {
        val p = produk ?: return toast.show("Pilih produk terlebih dahulu", ToastLevel.Warning)
        val q = parse(qtyText) ?: return toast.show("Jumlah tidak valid", ToastLevel.Warning)
        // The rekanan is optional and goes in as a null code when none is chosen; the material
        // list goes in as it stands, even when empty. The returned number is only used in the
        // success toast.
        val no = dao.saveSpk(LocalDate.now(), p.kode, q, rekanan?.kode, bahan)
        // After a save the form goes back to its starting values, but the material search fields
        // are not touched here.
        produk = null; produkSearch = ""; qtyText = "1"; rekanan = null; bahan = emptyList()
        refresh++
        toast.show("SPK $no tersimpan", ToastLevel.Success)
    }

    val form: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Text("Buat SPK Baru", fontWeight = FontWeight.Bold)
            val p = produk
            // Until a product is chosen the form shows a search box; afterwards it shows the
            // choice with a button to change it.
            if (p == null) {
                CommonCompactOutlinedInput(
                    value = produkSearch, onValueChange = { produkSearch = it }, label = "Cari produk (BOM)",
                    modifier = Modifier.fillMaxWidth(), leadingIcon = { searchIconSize18() }
                )
                // Suggestions are capped at 8. `produk` must be set before `hitungBahan` runs,
                // because that function reads it.
                remember(produkSearch) { dao.bomProducts(produkSearch) }.take(8).forEach {
                    Text("${it.kode} - ${it.nama}", Modifier.fillMaxWidth().clickable { produk = it; hitungBahan() }.padding(CommonUiDimens.spacingXs))
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Produk: ${p.kode} - ${p.nama}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // Changing the product also empties the materials, but the quantity text is
                    // kept for the next choice.
                    TextButton(onClick = { produk = null; bahan = emptyList() }) { closeIconSize16(); Text("Ganti") }
                }
            }
            CommonCompactOutlinedInput(
                value = qtyText, onValueChange = { qtyText = it; hitungBahan() }, label = "Jumlah", modifier = Modifier.width(160.dp)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Rekanan: ${rekanan?.let { "${it.kode} - ${it.nama}" } ?: "-"}", Modifier.weight(1f))
                if (rekanan != null) TextButton(onClick = { rekanan = null }) { closeIconSize16Rekanan(); Text("Hapus rekanan") }
                // This toggles the inline rekanan list shown below.
                IconButton(onClick = { showRekanan = !showRekanan }) { addIconTambahRekanan() }
            }
            if (showRekanan) {
                // The `remember` has no key, but the block leaves composition when the list is
                // hidden, so the rekanan are queried again each time it is opened.
                val list = remember { dao.rekanan() }
                if (list.isEmpty()) Text("Belum ada rekanan", style = MaterialTheme.typography.bodySmall)
                list.forEach {
                    Text("${it.kode} - ${it.nama}", Modifier.fillMaxWidth().clickable { rekanan = it; showRekanan = false }.padding(CommonUiDimens.spacingXs))
                }
            }
            Text("Bahan", fontWeight = FontWeight.Bold)
            bahan.forEachIndexed { i, b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${b.kodeBarang} - ${b.nama}", Modifier.weight(1f))
                    Text(formatNumber(b.qty))
                    // The row is removed by its position `i`, captured when the row was composed,
                    // and a new list is built so the state change triggers recomposition.
                    IconButton(onClick = { bahan = bahan.filterIndexed { j, _ -> j != i } }) { deleteIconHapusBahan() }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                CommonCompactOutlinedInput(
                    value = bahanSearch, onValueChange = { bahanSearch = it; bahanPick = null }, label = "Tambah bahan",
                    modifier = Modifier.weight(1f),
                    trailingIcon = {
                        if (bahanPick != null) IconButton(onClick = { bahanPick = null; bahanSearch = "" }) { closeIconHapus18() }
                        else searchIconCari18()
                    }
                )
                CommonCompactOutlinedInput(value = bahanQty, onValueChange = { bahanQty = it }, label = "Qty bahan", modifier = Modifier.width(100.dp))
                IconButton(onClick = ::tambahBahan) { addIconTambah() }
            }
            // Suggestions show only while searching and nothing is picked. Choosing one fills the
            // box with its name and sets `bahanPick`, which hides the list.
            if (bahanPick == null && bahanSearch.isNotBlank()) {
                // Unlike the product search, these results are not capped.
                remember(bahanSearch) { dao.barang(bahanSearch) }.forEach {
                    Text("${it.kode} - ${it.nama}", Modifier.fillMaxWidth().clickable { bahanPick = it; bahanSearch = it.nama }.padding(CommonUiDimens.spacingXs))
                }
            }
            Button(onClick = ::buatSpk) { addIconBuatSpk(); Text("Buat SPK") }
        }
    }
    val daftar: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Text("Daftar SPK", fontWeight = FontWeight.Bold)
            CommonCompactOutlinedInput(
                value = spkSearch, onValueChange = { spkSearch = it }, label = "Cari SPK", modifier = Modifier.fillMaxWidth(),
                leadingIcon = { searchIconCari20() },
                trailingIcon = { if (spkSearch.isNotEmpty()) IconButton(onClick = { spkSearch = "" }) { closeIconHapusError() } }
            )
            // The empty message appears both when no order exists and when the search matches
            // none.
            if (spkList.isEmpty()) Text("Belum ada SPK", style = MaterialTheme.typography.bodySmall)
            spkList.forEach {
                Column(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                    Text("${it.noSpk} · ${it.tanggal}", fontWeight = FontWeight.SemiBold)
                    // A missing rekanan is shown as "-".
                    Text("${it.produk} × ${formatNumber(it.qty)} — Rekanan: ${it.rekanan ?: "-"}")
                    Text("Bahan: ${it.bahan}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "SPK Produksi", subtitle = "Surat perintah kerja untuk rekanan", onBack = onBack)
            // The wide layout gives each pane its own scroll state, so they scroll independently;
            // the narrow layout stacks both cards in one scroll.
            if (isWideScreen) {
                Row(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).verticalScroll(rememberScrollState())) { CommonSurfaceCard { form(Modifier.fillMaxWidth()) } }
                    Box(Modifier.weight(1f).verticalScroll(rememberScrollState())) { CommonSurfaceCard { daftar(Modifier.fillMaxWidth()) } }
                }
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CommonSurfaceCard { form(Modifier.fillMaxWidth()) }
                    CommonSurfaceCard { daftar(Modifier.fillMaxWidth()) }
                }
            }
        }
        // The snackbar host is placed after the column inside the `Box`, so it draws over the
        // content, aligned to the bottom; `toast.level` picks the look of the message.
        SnackbarHost(toast.host, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toast.level) }
    }
}

/**
 * A null content description marks the icon as decorative, since the input's label already names
 * the field.
 */
@Composable private fun searchIconSize18() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}

/**
 * The icon is tinted with the error color and labelled so screen readers announce the delete
 * action for each material row.
 */
@Composable private fun deleteIconHapusBahan() {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Hapus bahan",
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun searchIconCari18() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        modifier = Modifier.size(18.dp)
    )
}

/**
 * No size is set, so the icon keeps the `Icon` default inside its `IconButton`.
 */
@Composable private fun addIconTambah() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Tambah",
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * This is the icon shown beside "Ganti"; the button text gives the meaning, so the description is
 * null.
 */
@Composable private fun closeIconSize16() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun closeIconHapus18() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Hapus",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable private fun addIconTambahRekanan() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Tambah Rekanan",
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * This is used beside "Hapus rekanan", whose text labels the action.
 */
@Composable private fun closeIconSize16Rekanan() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * It has no tint, so it takes the content color of the `Button` it sits in.
 */
@Composable private fun addIconBuatSpk() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Buat SPK"
    )
}

@Composable private fun searchIconCari20() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        modifier = Modifier.size(20.dp)
    )
}

/**
 * It clears the order search and uses the default icon size, unlike the 18dp close icon in the
 * material field.
 */
@Composable private fun closeIconHapusError() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Hapus",
        tint = MaterialTheme.colorScheme.error
    )
}
