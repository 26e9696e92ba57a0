/*
 * Saves an item (barang) from form state. It checks the session user and, in create mode only, the
 * tenant item limit. It then writes the item through the repository and, after a successful save,
 * writes customer-type prices, an APOTEK batch stock row and the farmasi row through the database
 * DAOs. The repository save must run first because every later write is keyed on finalBarang.kode.
 * The function reads the form state holders but writes only toastLevel, upgradeMessage and
 * showUpgradeDialog, and it reports an outcome through onSaved or through snackbar and dialog
 * state.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.util.DateTimeUtils

/**
 * Must be called from a coroutine. On an invalid session or a reached item limit it returns
 * without calling onSaved, so the caller learns of those cases only through the snackbar or the
 * upgrade dialog state.
 */
internal suspend fun saveBarang(
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    barangRepo: BarangRepository,
    currentTipeUsaha: String,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    isEdit: MutableState<Boolean>,
    upgradeMessage: MutableState<String>,
    showUpgradeDialog: MutableState<Boolean>,
    barang: MutableState<BarangModel>,
    additionalPrices: MutableState<Map<String, Double>>,
    stokAwal: MutableDoubleState,
    lokasi: MutableState<String>,
    batchNoBatch: MutableState<String>,
    batchStok: MutableDoubleState,
    batchTglExpired: MutableState<String>,
    farmasi: BarangFarmasiEntity?,
    onSaved: suspend (StrukResult) -> Unit,
) {
    // An error outside the guarded steps ends in the failure toast. Price, batch and farmasi
    // errors are only printed, and the success message still shows.
    try {
        val currentUserId = sessionManager.getUserId()
        // A null or empty user id stops the save before anything is written.
        if (currentUserId.isNullOrEmpty()) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Sesi tidak valid")
            return
        }

        // Tenant plan limit enforcement (only for create mode)
        var canSave = true
        if (!isEdit.value) {
            try {
                val limits = TenantLimitService.getLimitsFromSession()
                val currentItems = barangRepo.getBarangCount().toInt()
                // The limit is checked against the count after this item is added. For example,
                // with 50 items stored, 51 is passed to isWithinItemsLimit.
                if (!TenantLimitService.isWithinItemsLimit(currentItems + 1, limits)) {
                    toastLevel.value = ToastLevel.Warning
                    upgradeMessage.value = "Batas jumlah barang tercapai untuk paket Anda. " +
                            TenantLimitService.describeLimits(limits)
                    showUpgradeDialog.value = true
                    canSave = false
                }
            } catch (e: Exception) {
                // Limit check failed - log but don't block
                println("Tenant limit check failed: ${e.message}")
            }
        }

        // canSave is false only when the limit was exceeded. That branch has already set the
        // upgrade dialog, so nothing more is shown here.
        if (!canSave) return

        val now = DateTimeUtils.getCurrentDateTimeString()

        // On edit the existing id and creation time are kept. On create the id stays blank:
        // saveBarangGrid gives it one.
        val finalBarang = barang.value.copy(
            id = if (isEdit.value) barang.value.id else "",
            createdAt = if (isEdit.value) barang.value.createdAt else now,
            updatedAt = now,
            updatedBy = currentUserId
        )

        // A kode held by another item and a new item past the plan's limit come back unsaved.
        val result = barangRepo.saveBarangGrid(finalBarang, lokasi.value, stokAwal.value, currentTipeUsaha)
        // A non-success result goes straight to onSaved, and the price, batch and farmasi writes
        // are skipped because their kode was not saved.
        if (result !is StrukResult.Success) return onSaved(result)

        // Save additional customer prices
        try {
            val db = DatabaseHelper.getDatabase()
            val hargaCustomerDao = db.barangHargaCustomerDao()
            val customerTypeDao = db.customerTypeDao()
            val customerTypes = customerTypeDao.selectAllActive()
            // All stored prices for this kode are removed first and then rebuilt from the map. A
            // price set to 0 therefore leaves no row, and saving twice does not duplicate rows.
            hargaCustomerDao.deleteByBarang(finalBarang.kode)

            additionalPrices.value.forEach { (name, harga) ->
                if (harga > 0.0) {
                    // Names are matched only against active customer types, so a price for a name
                    // with no active type is silently dropped.
                    val customerType = customerTypes.find { it.nama == name }
                    if (customerType != null) {
                        hargaCustomerDao.upsert(
                            BarangHargaCustomerEntity(
                                id = java.util.UUID.randomUUID().toString(),
                                kodeBarang = finalBarang.kode,
                                customerTypeId = customerType.id,
                                harga = harga,
                                dateCreated = System.currentTimeMillis(),
                                isDeleted = 0,
                                isSynced = 0
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            println("Error saving customer prices: ${e.message}")
        }

        // Save batch stock if APOTEK mode and batch data filled
        if (currentTipeUsaha == "APOTEK" && batchNoBatch.value.isNotBlank() && batchStok.value > 0) {
            try {
                val db = DatabaseHelper.getDatabase()
                val batchDao = db.batchStockDao()
                val nowMs = System.currentTimeMillis()
                // A batch already stored under this number is updated where it is (at this lokasi first), not duplicated.
                val sameNumber = batchDao.selectByBarang(finalBarang.kode).filter { it.noBatch == batchNoBatch.value.trim() }
                // A row at the current lokasi is preferred; otherwise any row with the same batch
                // number is used. For example, batch B1 stored only at lokasi A is updated at A
                // even when saving from lokasi B.
                val existingBatch = sameNumber.firstOrNull { it.lokasi == lokasi.value } ?: sameNumber.firstOrNull()
                val batchId = existingBatch?.id ?: java.util.UUID.randomUUID().toString()
                // batchTglExpired is in dd/MM/yyyy format, convert to yyyy-MM-dd
                val tglExpFormatted = try {
                    if (batchTglExpired.value.isNotBlank()) {
                        val tglParts = batchTglExpired.value.split("/")
                        // Each day and month part is padded to two digits and the year is put
                        // first, so 5/3/yyyy becomes yyyy-03-05. Input without exactly three parts
                        // is stored as typed, and blank input becomes null.
                        if (tglParts.size == 3) "${tglParts[2]}-${tglParts[1].padStart(2, '0')}-${tglParts[0].padStart(2, '0')}"
                        else batchTglExpired.value
                    } else null
                } catch (e: Exception) { null }
                // stok is replaced with the typed amount rather than added to, and createdAt is
                // reset to now even when an existing batch is updated.
                batchDao.upsert(
                    BatchStockEntity(
                        id = batchId,
                        kodeBarang = finalBarang.kode,
                        noBatch = batchNoBatch.value.trim(),
                        lokasi = existingBatch?.lokasi ?: lokasi.value,
                        tglExpired = tglExpFormatted,
                        stok = batchStok.value,
                        // A new batch starts from the stock typed; a saved one keeps its start.
                        stokAwal = existingBatch?.stokAwal ?: batchStok.value.toInt(),
                        hargaBeliSatuan = barang.value.hpp ?: 0.0,
                        createdAt = nowMs,
                        isDeleted = 0
                    )
                )
                println("[BarangScreen] BatchStock saved: ${batchNoBatch.value}, stok=${batchStok.value}, lokasi=${existingBatch?.lokasi ?: lokasi.value}")
            } catch (e: Exception) {
                println("Error saving batchStock: ${e.message}")
            }
        }

        // The farmasi row of an APOTEK item.
        farmasi?.let {
            try {
                // The copy overwrites kodeBarang so the farmasi row links to the kode that was
                // just saved.
                DatabaseHelper.getDatabase().barangFarmasiDao().upsert(it.copy(kodeBarang = finalBarang.kode))
            } catch (e: Exception) {
                println("Error saving farmasi: ${e.message}")
            }
        }

        // The Success result reaches onSaved even when the price, batch or farmasi writes failed
        // and were only printed.
        onSaved(result)
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        // The snackbar is launched in scope so the function returns without waiting for it.
        // onSaved is not called on this path, and errors thrown by onSaved also end up here.
        scope.launch {
            snackbarHostState.showSnackbar("Gagal: ${e.message}")
        }
    }
}
