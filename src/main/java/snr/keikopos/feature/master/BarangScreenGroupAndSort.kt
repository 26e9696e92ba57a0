/*
 * Builds the item list shown on screen from listBarang. It keeps one row per kode, filters by the
 * search text when that text is not blank, and sorts the result by nama. It then writes the result
 * to filteredBarang on the main dispatcher. All input states are read once at the start, on the
 * caller's dispatcher.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.models.v_BarangModel

suspend fun groupAndSortBarang(
    listBarang: MutableState<List<v_BarangModel>>,
    searchBarangText: MutableState<String>,
    currentTipeUsaha: String,
    farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>,
    filteredBarang: MutableState<List<v_BarangModel>>
) {
    // Ambil baris pertama untuk tiap kode barang
    val grouped = listBarang.value
        .groupBy { it.kode }
        .map { (_, group) -> group.first() }

    // A search text that is empty or only whitespace skips filtering; a null nama sorts as an
    // empty string, so it comes first.
    val sorted = if (searchBarangText.value.isBlank()) {
        grouped.sortedBy { it.nama ?: "" }
    } else {
        val search = searchBarangText.value
        val farmasiMapValue = farmasiMap.value
        // Untuk apotek, pencarian juga mencakup data farmasi
        grouped.filter {
            // Matches kode or nama ignoring case. The six pharmacy fields count only when the type
            // is APOTEK and farmasiMap holds that kode.
            it.kode.contains(search, ignoreCase = true) ||
                    (it.nama?.contains(search, ignoreCase = true) == true) ||
                    (currentTipeUsaha == "APOTEK" && farmasiMapValue[it.kode]?.let { farmasi ->
                        listOf(
                            farmasi.indikasi,
                            farmasi.komposisi,
                            farmasi.dosis,
                            farmasi.aturanPakai,
                            farmasi.noRegBpom,
                            farmasi.kategoriObat
                        )
                            .any { field -> field?.contains(search, ignoreCase = true) == true }
                    } == true)
        }.sortedBy { it.nama ?: "" }
    }

    // Only the MutableState write is moved to the main thread; grouping and filtering stay on the
    // calling dispatcher.
    withContext(Dispatchers.Main) {
        filteredBarang.value = sorted
    }
}
