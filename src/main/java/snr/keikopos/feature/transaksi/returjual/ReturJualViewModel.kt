/*
 * Keeps the sales-return cart as an immutable list in a StateFlow, replacing the list on every
 * change so collectors see each new value. Adding merges by kode, raising the quantity by one, and
 * removal goes by list index.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import snr.keikopos.models.v_BarangModel

/**
 * qty and harga are non-null, so the subtotal can be computed without defaults.
 */
data class ReturJualItem(val kodeBarang: String, val namaBarang: String?, val qty: Double, val harga: Double)

/** The cart of a sales return. */
class ReturJualViewModel(items: List<ReturJualItem> = emptyList()) {
    private val _cartItems = MutableStateFlow(items)
    val cartItems: StateFlow<List<ReturJualItem>> = _cartItems.asStateFlow()

    /** Adds the item as a line of qty 1 at its harga; an item already in the cart gets one more. */
    fun addBarang(b: v_BarangModel) {
        val items = _cartItems.value
        val i = items.indexOfFirst { it.kodeBarang == b.kode }
        // A null harga becomes 0.0. A repeat scan turns qty 2 into 3, and the harga stays
        // unchanged.
        _cartItems.value = if (i < 0) items + ReturJualItem(b.kode, b.nama, 1.0, b.harga ?: 0.0)
        else items.toMutableList().apply { this[i] = this[i].copy(qty = this[i].qty + 1) }
    }

    fun removeItem(index: Int) {
        // An index outside the list keeps every item, so the new list is equal to the old one and
        // collectors see no change.
        _cartItems.value = _cartItems.value.filterIndexed { i, _ -> i != index }
    }
}
