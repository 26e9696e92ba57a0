/*
 * Keeps the purchase-return cart as an immutable list in a StateFlow. Each change replaces the
 * whole list, so collectors receive a new value. Adding merges lines by kode, and a quantity
 * change recomputes the subtotal from hpp and the line's discount.
 */
package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel

/** The cart of a purchase return: the purchase lines being sent back. */
class ReturBeliViewModel(items: List<BeliDetailModel> = emptyList()) {
    private val _cartItems = MutableStateFlow(items)
    val cartItems: StateFlow<List<BeliDetailModel>> = _cartItems.asStateFlow()

    /** Adds the item as a line of qty 1 at its hpp; an item already in the cart gets one more. */
    fun addBarang(b: v_BarangModel) {
        val i = _cartItems.value.indexOfFirst { it.kodeBarang == b.kode }
        // An existing line goes through updateQty. For example, hpp 5000 and qty 2 become qty 3,
        // giving subTotal 15000 minus subDiscount.
        if (i >= 0) updateQty(i, (_cartItems.value[i].qty ?: 0.0) + 1)
        else _cartItems.value += BeliDetailModel(kodeBarang = b.kode, namaBarang = b.nama, hpp = b.hpp, qty = 1.0, satuan = b.satuan, subTotal = b.hpp ?: 0.0, subDiscount = 0.0)
    }

    /** Sets the line's qty; a qty that is null, zero or less takes the line out. */
    fun updateQty(index: Int, qty: Double?) {
        val items = _cartItems.value
        // An index outside the list leaves the cart untouched.
        if (index !in items.indices) return
        _cartItems.value = if (qty == null || qty <= 0.0) items.filterIndexed { i, _ -> i != index }
        else items.toMutableList().apply {
            val line = this[index]
            // A null hpp or subDiscount counts as 0.0.
            this[index] = line.copy(qty = qty, subTotal = (line.hpp ?: 0.0) * qty - (line.subDiscount ?: 0.0))
        }
    }
}
