/*
 * Draws a small, error-tinted close button labelled "Hapus" for one ReturJual cart row; tapping it
 * calls ReturJualViewModel.removeItem with that row's index.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReturJualCartRemoveButton(
    viewModel: ReturJualViewModel,
    index: Int,
) {
    IconButton(
        onClick =
            remember(viewModel, index) {
                {
                    viewModel.removeItem(index)
                }
            },
        modifier = Modifier.size(24.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Hapus",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
