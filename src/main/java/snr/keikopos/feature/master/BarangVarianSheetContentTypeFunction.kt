package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangVarianEntity

/**
 * Lambda top-level per BarangVarianSheet.
 * Converte il contentType per elemento in un contentType per indice nel LazyColumn della lista varian.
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
