package snr.keikopos.feature.master

/**
 * Lambda top-level per BarangVarianSheet.
 * Equivale al contentType predefinito `{ null }` del LazyColumn della lista varian.
 */
object BarangVarianSheetDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so every row reports one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
