/*
 * Packages a cart-row edit button as an object usable as a composable lambda; invoking it draws a
 * 24dp edit icon whose click passes the stored row index to the callback.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small icon button in a cart row that hands the row [index] to [onBatch]. */
class ReturBeliCartBatchButton(
    private val onBatch: (Int) -> Unit,
    private val index: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered on both callback and index, so the click lambda stays the same across
        // recompositions until either changes.
        val onClick = remember(onBatch, index) { { onBatch(index) } }
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(24.dp),
            content = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
    }
}
