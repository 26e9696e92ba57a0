/*
 * Draws a small, primary-tinted icon button labelled "Set Batch Code" for one cart row; tapping it
 * hands the row's index back to the caller through onBatch, so the caller decides what happens
 * next.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReturJualCartBatchButton(
    onBatch: (Int) -> Unit,
    index: Int,
) {
    IconButton(
        onClick =
            remember(onBatch, index) {
                {
                    onBatch(index)
                }
            },
        modifier = Modifier.size(24.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Inventory2,
            contentDescription = "Set Batch Code",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
