package snr.keikopos.feature.master

/**
 * Same as the default contentType `{ null }` of the LazyColumn of the BarangUnitSheet unit list.
 */
object BarangUnitSheetDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so every row reports one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
