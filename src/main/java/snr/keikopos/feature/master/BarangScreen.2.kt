package snr.keikopos.feature.master

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.CustomerTypeEntity

// Read and write helpers for the screen's remembered state values, used by its lambdas.

// ── Batch editing ──
internal fun setBatchNoBatch(batchNoBatchState: MutableState<String>, value: String) {
    // Each write recomposes whatever read this state. The batch fields are separate states, so
    // setting one leaves the others unchanged.
    batchNoBatchState.value = value
}

internal fun getBatchTglExpired(batchTglExpiredState: MutableState<String>): String =
    batchTglExpiredState.value

internal fun setBatchTglExpired(batchTglExpiredState: MutableState<String>, value: String) {
    batchTglExpiredState.value = value
}

/**
 * Reading doubleValue during composition subscribes that composable to later stock changes.
 */
internal fun getBatchStok(batchStokState: MutableDoubleState): Double =
    batchStokState.doubleValue

internal fun setBatchStok(batchStokState: MutableDoubleState, value: Double) {
    // MutableDoubleState keeps the stock as a primitive, so reading and writing it here avoids
    // boxing the Double.
    batchStokState.doubleValue = value
}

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

internal fun setCustomerTypes(
    customerTypesState: MutableState<List<CustomerTypeEntity>>,
    value: List<CustomerTypeEntity>
) {
    // Compose only notices a new list assigned here. Changing entries inside the list it already
    // holds triggers no recomposition, so pass a new list for any change.
    customerTypesState.value = value
}

internal fun getAdditionalPrices(additionalPricesState: MutableState<Map<String, Double>>): Map<String, Double> =
    additionalPricesState.value

internal fun setAdditionalPrices(
    additionalPricesState: MutableState<Map<String, Double>>,
    value: Map<String, Double>
) {
    // The same holds for the price map: only assigning a map notifies readers, and a map changed
    // after being stored here is not seen.
    additionalPricesState.value = value
}
