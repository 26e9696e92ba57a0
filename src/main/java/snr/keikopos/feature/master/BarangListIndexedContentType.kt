/*
 * Wraps a per-item content-type function so it takes a list index instead, reading items[index];
 * an index out of range throws.
 */
package snr.keikopos.feature.master

class BarangListIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
