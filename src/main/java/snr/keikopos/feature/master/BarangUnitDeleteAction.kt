/*
 * Deletes one BarangUnitEntity when invoked, with no arguments, by calling deleteBarangUnit with
 * the unit's id and the values captured at construction.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Deletes one unit of the BarangUnitSheet list.
 * Same as `{ deleteBarangUnit(scope, kodeBarang, snackbarHostState, isLoading, unitList, unit.id) }`.
 */
class BarangUnitDeleteAction(
    private val unit: BarangUnitEntity,
    private val scope: CoroutineScope,
    private val kodeBarang: String,
    private val snackbarHostState: SnackbarHostState,
    private val isLoading: MutableState<Boolean>,
    private val unitList: MutableState<List<BarangUnitEntity>>,
) : () -> Unit {
    /**
     * Each call forwards the same captured values, so calling it twice requests deletion of the
     * same id twice.
     */
    override fun invoke() {
        // Only the id is taken from the entity.
        deleteBarangUnit(
            scope = scope,
            kodeBarang = kodeBarang,
            snackbarHostState = snackbarHostState,
            isLoading = isLoading,
            unitList = unitList,
            unitId = unit.id
        )
    }
}
