/*
 * Builds the sales-return screen on the shared return cart screen. Each cart item is mapped to a
 * ReturLine whose subtotal is qty times harga; for example, 3 × 2500 gives 7500. The Del key and
 * the delete button both remove the line through removeItem.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import snr.keikopos.feature.transaksi.returbeli.ReturCartScreen
import snr.keikopos.feature.transaksi.returbeli.ReturLine
import snr.keikopos.feature.transaksi.returbeli.ReturTooltip

@Composable
fun ReturJualScreen(onBack: () -> Unit) {
    // The view model is remembered for this composition and starts with an empty cart.
    val viewModel = remember { ReturJualViewModel() }
    val cart by viewModel.cartItems.collectAsState()
    val s = ReturJualScreenComposableSingletons
    ReturCartScreen(
        "Retur Jual", "Barang yang dikembalikan pelanggan", onBack, s.backIcon, s.qrCodeIcon, s.searchIcon, s.batchIcon,
        cart.map { ReturLine(it.kodeBarang, it.namaBarang, it.qty, it.qty * it.harga) }, viewModel::addBarang, viewModel::removeItem
    ) { i, onBatch ->
        ReturTooltip(s.batchTooltip) { ReturJualCartBatchButton(onBatch, i) }
        ReturTooltip(s.deleteTooltip) { ReturJualCartRemoveButton(viewModel, i) }
    }
}
