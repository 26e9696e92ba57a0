/*
 * Picks one of two Material eye icons from a single flag and draws it at a fixed size in the
 * theme's primary color.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Expand/collapse indicator shown on a transfer stock history entry.
@Composable
internal fun TransferStockHistoryVisibilityIcon(isExpanded: Boolean) {
    // Expanded shows the crossed-out eye and collapsed shows the open one; the size and the
    // "Detail" description stay the same in both states.
    Icon(
        imageVector = if (isExpanded) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = "Detail",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
