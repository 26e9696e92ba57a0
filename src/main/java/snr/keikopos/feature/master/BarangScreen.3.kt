package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * The caller owns all state here. This composable only writes the search text and reads
 * filteredBarang, stockMap and farmasiMap, so the list changes only when the caller updates those
 * holders.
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
            // The title appears only when CommonUiDimens reports a wide screen. Without it the
            // input is the Row's only child, and SpaceBetween places it at the start.
            if (CommonUiDimens.isWideScreen()) // HANYA UNTUK TAMPILAN DEKSTOP
            {
                Text("Daftar Barang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }

            // The placeholder match is exact and case-sensitive: only "APOTEK" gets the longer
            // hint, and every other value gets the generic one.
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
                itemsIndexed(filteredBarang.value) { index, barang ->
                    val stockLokalDetail = stockMap.value[barang.id_barang]
                    // Both lookups use id_barang as the key. An item missing from either map
                    // passes null to the row.
                    val barangFarmasi: BarangFarmasiEntity? = farmasiMap.value[barang.id_barang]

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
