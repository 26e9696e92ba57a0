package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Turns the per-item key into a per-index key for the LazyColumn of the BarangUnitSheet unit list.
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
