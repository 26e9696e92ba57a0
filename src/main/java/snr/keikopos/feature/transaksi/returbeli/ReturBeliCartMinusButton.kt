/*
 * Packages a cart-row minus button as an object usable as a composable lambda; its click asks the
 * view model to set that row's quantity to one less than it is now.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small icon button in a cart row that lowers the quantity of the item at [index]. */
class ReturBeliCartMinusButton(
    private val viewModel: ReturBeliViewModel,
    private val index: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick = remember(viewModel, index) {
            {
                // The cart is read on each click rather than when the lambda is remembered; a
                // missing row passes null, and a quantity of 3 passes 2.
                viewModel.updateQty(
                    index,
                    viewModel.cartItems.value.getOrNull(index)?.qty?.minus(1)
                )
            }
        }
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(24.dp),
            content = { Text("-") }
        )
    }
}
