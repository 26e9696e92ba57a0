package snr.keikopos.feature.master

/**
 * Same as the default contentType `{ null }` of the LazyColumn of the BarangVarianSheet varian list.
 */
object BarangVarianSheetDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so every row reports one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
