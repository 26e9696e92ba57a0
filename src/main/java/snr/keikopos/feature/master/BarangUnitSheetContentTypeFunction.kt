package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Turns the per-item contentType into a per-index contentType for the LazyColumn of the BarangUnitSheet unit list.
 */
class BarangUnitSheetContentTypeFunction(
    private val contentType: (BarangUnitEntity) -> Any?,
    private val items: List<BarangUnitEntity>
) : (Int) -> Any? {
    /**
     * Uses the list captured at construction, so the index must be within its size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
