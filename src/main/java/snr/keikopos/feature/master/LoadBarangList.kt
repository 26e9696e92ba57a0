/*
 * Loads the item list, then per-location stock, then, for the APOTEK business type, pharmacy
 * details, writing each into its Compose state as soon as it is ready. A later failure leaves
 * earlier states already updated. A stock or pharmacy database error is absorbed locally, while
 * any other exception only prints a message.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

internal suspend fun loadBarangList(
    barangRepo: BarangRepository,
    currentTipeUsaha: String,
    listBarangState: MutableState<List<v_BarangModel>>,
    stockMapState: MutableState<Map<String, List<StockPerLokasi>>>,
    farmasiMapState: MutableState<Map<String, BarangFarmasiEntity>>
) {
    try {
        // Use shared repository to get v_Barang data
        val vBarangList = barangRepo.getVBarangList()
        listBarangState.value = vBarangList

        // Load stock data per lokasi
        val allStock = try {
            val db = DatabaseHelper.getDatabase()
            db.stockDao().selectAllStock()
        } catch (e: Exception) { emptyList() }
        // Deleted rows are dropped and the rest are grouped by kode, with a null kode or lokasi
        // turned into an empty string. For example, two live rows for kode A at G1 and G2 give A
        // mapped to two StockPerLokasi entries.
        val stockMap = allStock
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }
            .mapValues { entry ->
                entry.value.map { StockPerLokasi(it.lokasi ?: "", it.stok) }
            }
        stockMapState.value = stockMap

        // Load farmasi data for APOTEK type
        if (currentTipeUsaha == "APOTEK") {
            // On failure farmasiMapState keeps its previous value.
            try {
                // When a kodeBarang repeats, associateBy keeps the last entity.
                val farmasiMap = DatabaseHelper.getDatabase()
                    .barangFarmasiDao()
                    .selectAll()
                    .associateBy { it.kodeBarang }
                farmasiMapState.value = farmasiMap
            } catch (e: Exception) {
                // Farmasi data is optional; failures are ignored
            }
        }
    } catch (e: Exception) {
        // Handle error loading barang list
        println("Error loading Barang list: ${e.message}")
    }
}
