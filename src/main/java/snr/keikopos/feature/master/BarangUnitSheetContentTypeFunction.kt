package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Lambda top-level per BarangUnitSheet.
 * Converte il contentType per elemento in un contentType per indice nel LazyColumn della lista unit.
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
