/*
 * Fills form states for a chosen item. It sets the opening stock for the location already held in
 * lokasiState, then takes the first live batch with positive stock, or blanks when there is none.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.v_BarangModel

internal suspend fun selectBarangStock(
    db: KeikoDatabase,
    item: v_BarangModel,
    lokasiState: MutableState<String>,
    stokAwalState: MutableDoubleState,
    batchNoBatchState: MutableState<String>,
    batchTglExpiredState: MutableState<String>,
    batchStokState: MutableDoubleState
) {
    // Update stok_awal berdasarkan lokasi yang dipilih
    val stockList = db.stockDao().selectByKode(item.kode)
    // Only the first row for the current location counts, and no match or a null awal gives 0.0.
    val stockCurrent = stockList.firstOrNull { it.lokasi == lokasiState.value }
    stokAwalState.doubleValue = stockCurrent?.awal ?: 0.0

    // Auto-fill batch data if available
    val batchList = db.batchStockDao().selectByBarang(item.kode).filter { it.isDeleted == 0 && it.stok > 0 }
    if (batchList.isNotEmpty()) {
        val firstBatch = batchList.first()
        batchNoBatchState.value = firstBatch.noBatch
        batchTglExpiredState.value = firstBatch.tglExpired ?: ""
        batchStokState.doubleValue = firstBatch.stok
    } else {
        // Clearing keeps batch fields from a previously selected item from lingering.
        batchNoBatchState.value = ""
        batchTglExpiredState.value = ""
        batchStokState.doubleValue = 0.0
    }
}
