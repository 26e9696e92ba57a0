package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Lambda top-level per BarangUnitSheet.
 * Converte la key per elemento in una key per indice nel LazyColumn della lista unit.
 */
class BarangUnitSheetKeyFunction(
    private val key: (BarangUnitEntity) -> Any?,
    private val items: List<BarangUnitEntity>
) : (Int) -> Any? {
    /**
     * Looks up the captured list; an index outside it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
