/*
 * A function object that gives every list item a null content type.
 */
package snr.keikopos.feature.master

object BarangListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
