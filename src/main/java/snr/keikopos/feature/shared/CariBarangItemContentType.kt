package snr.keikopos.feature.shared

/**
 * Content type for the CariBarang list: the item is looked up, but every row
 * has no content type (null).
 */
internal class CariBarangItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Result unused; the lookup still throws for an index outside items.
        items[index]
        return null
    }
}
