/*
 * Holds the icon and tooltip lambdas that the sales-return screen hands to the shared return cart
 * screen. Their content mirrors the purchase-return set, but these are separate instances. The
 * tooltip vals take TooltipScope as receiver and reuse the hint-text vals, while the icon vals
 * read their tints from the theme each time they compose.
 */
package snr.keikopos.feature.transaksi.returjual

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
 * Each member is built once, when the object is first used, so callers get the same lambda
 * instance on every recomposition instead of a new one per call.
 */
object ReturJualScreenComposableSingletons {

    /**
     * Carries a description, so screen readers announce it as the back control. The auto-mirrored
     * glyph flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
            contentDescription = "Kembali"
        )
    }

    internal val qrCodeIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce no label for it.
        Icon(imageVector = Icons.Default.QrCode, contentDescription = null)
    }

    /**
     * Decorative and untinted at the default size. ReturJualScreen passes this instance to the
     * code input.
     */
    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    /**
     * A duplicate of qrCodeIcon kept as its own instance. The screen passes qrCodeIcon.
     */
    internal val qrCodeIconSecondary: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.QrCode, contentDescription = null)
    }

    /**
     * A duplicate of searchIcon. Changing it does not affect the icon the screen shows.
     */
    internal val searchIconSecondary: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    /**
     * Only a hint: the Delete key is handled by the shared cart list, not by this text.
     */
    internal val deleteTooltipText: @Composable () -> Unit = @Composable {
        Text(text = "Hapus item (Del)")
    }

    /**
     * The receiver is TooltipScope because PlainTooltip can only be called inside that scope. Its
     * text comes from the shared deleteTooltipText instance.
     */
    internal val deleteTooltip: @Composable TooltipScope.() -> Unit = @Composable {
        PlainTooltip(
            content = deleteTooltipText
        )
    }

    /**
     * The tint is read from the current theme during composition, so it follows whichever colour
     * scheme is active.
     */
    internal val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Default.Delete,
            tint = MaterialTheme.colorScheme.error,
            contentDescription = "Hapus item"
        )
    }

    /**
     * The Ctrl+B hint must be kept in step by hand with the shortcut that the cart list checks.
     */
    internal val batchTooltipText: @Composable () -> Unit = @Composable {
        Text(text = "Atur batch (Ctrl+B)")
    }

    /**
     * The same wrapping as deleteTooltip, with the batch hint text.
     */
    internal val batchTooltip: @Composable TooltipScope.() -> Unit = @Composable {
        PlainTooltip(
            content = batchTooltipText
        )
    }

    /**
     * At 16dp in the secondary colour, it sits below the 18dp error-tinted delete icon in size.
     */
    internal val batchIcon: @Composable () -> Unit = @Composable {
        Icon(
            modifier = Modifier.size(16.dp),
            imageVector = Icons.Default.Inventory,
            tint = MaterialTheme.colorScheme.secondary,
            contentDescription = "Batch"
        )
    }
}
