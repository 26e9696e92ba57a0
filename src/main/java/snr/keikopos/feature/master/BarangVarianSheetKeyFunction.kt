package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangVarianEntity

/**
 * Turns the per-item key into a per-index key for the LazyColumn of the BarangVarianSheet varian list.
 */
class BarangVarianSheetKeyFunction(
    private val key: (BarangVarianEntity) -> Any?,
    private val items: List<BarangVarianEntity>
) : (Int) -> Any? {
    /**
     * Looks up the captured list; an index outside it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
