package snr.keikopos.feature.shared

/**
 * Item key for the CariBarang list: passes the index and the item at that index
 * to the given key function.
 */
internal class CariBarangItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
