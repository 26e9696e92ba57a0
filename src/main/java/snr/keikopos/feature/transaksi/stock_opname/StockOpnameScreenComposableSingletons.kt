/*
 * Holds icon composables as lambda values created once when the object is initialized, so screens
 * can pass the same instance into icon slots on every recomposition. Each lambda draws a single
 * Material icon; some keep the default size and the others are fixed at 18 dp.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object StockOpnameScreenComposableSingletons {

    /**
     * A null contentDescription marks these icons as decorative, so accessibility services skip
     * them.
     */
    val qrCodeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, null)
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Cancel, null)
    }

    val smallSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp))
    }

    val searchIconSecondary: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    /**
     * The tint is read from MaterialTheme where the lambda is invoked, so it follows the caller's
     * theme.
     */
    val undeleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Restore,
            "Undelete",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            "Hapus",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
