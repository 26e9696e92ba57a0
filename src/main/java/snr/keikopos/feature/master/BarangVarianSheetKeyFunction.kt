package snr.keikopos.feature.master

import snr.keikopos.db.entities.BarangVarianEntity

/**
 * Lambda top-level per BarangVarianSheet.
 * Converte la key per elemento in una key per indice nel LazyColumn della lista varian.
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
