package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangVarianEntity

/**
 * Turns the per-item contentType into a per-index contentType for the LazyColumn of the BarangVarianSheet varian list.
 */
class BarangVarianSheetContentTypeFunction(
    private val contentType: (BarangVarianEntity) -> Any?,
    private val items: List<BarangVarianEntity>
) : (Int) -> Any? {
    /**
     * Uses the list captured at construction, so the index must be within its size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
