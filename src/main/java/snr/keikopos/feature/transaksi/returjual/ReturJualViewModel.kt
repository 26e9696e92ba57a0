package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class ReturJualItem(val kodeBarang: String, val namaBarang: String?, val qty: Double, val harga: Double)

/** The cart of a sales return. */
class ReturJualViewModel(items: List<ReturJualItem> = emptyList()) {
    private val _cartItems = MutableStateFlow(items)
    val cartItems: StateFlow<List<ReturJualItem>> = _cartItems.asStateFlow()

    fun removeItem(index: Int) {
        _cartItems.value = _cartItems.value.filterIndexed { i, _ -> i != index }
    }
}
