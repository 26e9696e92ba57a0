/*
 * Holds the icon and tooltip lambdas that the purchase-return screen passes into the shared return
 * cart screen. Each is a val of a singleton object, so every read returns the same instance. The
 * tooltip vals take TooltipScope as receiver so ReturTooltip can show them, and they wrap the
 * shortcut hint texts held alongside.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the Retur Beli screen.
 */
internal object ReturBeliScreenComposableSingletons {

    /**
     * Held as a val so every composition gets the same lambda instance instead of a new one.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBackIos, contentDescription = "Kembali")
    }

    /**
     * A null description keeps screen readers silent on this icon, so the surrounding control must
     * supply the label.
     */
    internal val qrCodeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null)
    }

    /**
     * Decorative and untinted, so it takes the surrounding content colour at the default icon
     * size.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The same content as qrCodeIcon but a separate instance. ReturBeliScreen passes qrCodeIcon,
     * not this one.
     */
    internal val qrCodeIconSecondary: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null)
    }

    /**
     * A duplicate of searchIcon kept as its own instance. The screen passes searchIcon.
     */
    internal val searchIconSecondary: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The Del in this text is only a hint. The Delete key itself is handled by the cart list's key
     * handler.
     */
    internal val deleteTooltipText: @Composable () -> Unit = {
        Text("Hapus item (Del)")
    }

    /**
     * Reuses deleteTooltipText, so the shortcut hint is written once; editing it changes only the
     * label, not any key handling.
     */
    internal val deleteTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = deleteTooltipText)
    }

    /**
     * The error tint marks deletion as destructive; 18.dp is smaller than the default 24.dp icon.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Hapus item",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The Ctrl+B hint must be kept in step by hand with the shortcut that ReturCartScreen checks.
     * Changing either one does not change the other.
     */
    internal val batchTooltipText: @Composable () -> Unit = {
        Text("Atur batch (Ctrl+B)")
    }

    /**
     * Wraps batchTooltipText in a plain tooltip, as deleteTooltip does for its own text.
     */
    internal val batchTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = batchTooltipText)
    }

    /**
     * 16.dp is one step below the delete icon, with the secondary colour.
     */
    internal val batchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Inventory,
            contentDescription = "Batch",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
