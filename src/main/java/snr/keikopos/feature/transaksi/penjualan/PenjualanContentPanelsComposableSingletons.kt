/*
 * Keeps one instance of each icon and button-content lambda in a singleton object, so every read
 * returns the same reference to pass as slot content. Each is wrapped by composableLambdaInstance
 * with its own fixed key and untracked, and nothing flows back out of them. Most icons take the
 * theme's primary tint at composition time. Two use fixed ARGB colours, and a few inherit the
 * surrounding content colour. Several fields repeat the same content under separate keys, so each
 * caller holds its own instance.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Composable lambda objects cached across recompositions. */
object PenjualanContentPanelsComposableSingletons {
    /**
     * No modifier is given, so the icon keeps Icon's default size, and the null description marks
     * it as decorative.
     */
    val personIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1326158415,
        tracked = false,
    ) @Composable {
        // Every lambda here is built once with a fixed key and handed out as the same instance, so
        // callers that receive it as slot content see an equal reference and can skip
        // recomposition. The body reads only theme values and constants, so tracked is false.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * At 18dp this icon is smaller than the 24dp icons further down. Its description is what a
     * screen reader announces for it.
     */
    val addCustomerIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1721605712,
        tracked = false,
    ) @Composable {
        // Same content as addCustomerIconSecondary, but each keeps its own key and instance;
        // merging them would make two call sites share one group key.
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * A decorative icon at the default size with the primary tint. qrCodeIconSecondary repeats it
     * under its own key.
     */
    val qrCodeIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1856731161,
        tracked = false,
    ) @Composable {
        // The tint is read from MaterialTheme on each composition, so it follows whichever colour
        // scheme is active.
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * The same styling as qrCodeIcon, with the search glyph. searchIconSecondary repeats it under
     * a separate key.
     */
    val searchIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1337781432,
        tracked = false,
    ) @Composable {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * Has no description, so screen readers skip it even though it sets an explicit size.
     */
    val electricalServicesIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1127105013,
        tracked = false,
    ) @Composable {
        // Size is fixed at 24dp so this icon lines up with the other 24dp icons after it.
        Icon(
            imageVector = Icons.Default.ElectricalServices,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * Keeps the 24dp size of its neighbours. Because there is no description, accessibility
     * services treat it as decorative.
     */
    val hourglassIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 414532336,
        tracked = false,
    ) @Composable {
        // No tint is given, so the icon takes the current content color from its surroundings
        // rather than the primary color.
        Icon(
            imageVector = Icons.Default.HourglassEmpty,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
    } as @Composable () -> Unit

    /**
     * Sized 24dp to line up with the other icons that set a size. Its description is read aloud,
     * unlike the null-description icons.
     */
    val kasKeluarIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -895207193,
        tracked = false,
    ) @Composable {
        // Color takes a 32-bit ARGB value; the leading 0xFF byte makes it fully opaque. The tint
        // is fixed, so it does not follow theme changes.
        Icon(
            imageVector = Icons.Default.MoneyOff,
            contentDescription = "Kas Keluar",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFFF9800),
        )
    } as @Composable () -> Unit

    /**
     * Paired with kasKeluarIcon: same 24dp size and a described label, but its own fixed tint,
     * which does not follow the theme.
     */
    val kasMasukIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -95632664,
        tracked = false,
    ) @Composable {
        // Non-null contentDescription makes screen readers announce this icon, while icons passing
        // null are treated as decorative and skipped.
        Icon(
            imageVector = Icons.Default.AttachMoney,
            contentDescription = "Kas Masuk",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF4CAF50))
    } as @Composable () -> Unit

    /**
     * Identical content to addCustomerIcon but a separate instance, so editing one leaves the
     * other unchanged.
     */
    val addCustomerIconSecondary: @Composable () -> Unit = composableLambdaInstance(
        key = 2058859962,
        tracked = false,
    ) @Composable {
        // 18dp with the primary tint, matching addCustomerIcon exactly.
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * Same content as qrCodeIcon under its own key, so two call sites can each hold a stable
     * reference.
     */
    val qrCodeIconSecondary: @Composable () -> Unit = composableLambdaInstance(
        key = -1168050601,
        tracked = false,
    ) @Composable {
        // Default size, primary tint, no description.
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit

    /**
     * Same content as searchIcon, kept apart as its own instance.
     */
    val searchIconSecondary: @Composable () -> Unit = composableLambdaInstance(
        key = -1298619634,
        tracked = false,
    ) @Composable {
        // Primary tint read from the theme at composition time.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    } as @Composable () -> Unit

    /**
     * Unlike searchIcon and searchIconSecondary, this one is not tinted with primary.
     */
    val untintedSearchIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1738345245,
        tracked = false,
    ) @Composable {
        // With no modifier and no tint, this icon uses the default icon size and the current
        // content color.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null
        )
    } as @Composable () -> Unit

    /**
     * The RowScope receiver lets this fill a Row-based content slot such as a button's. The scope
     * itself is unused, so the children lay out in order: a 16dp icon, a 6dp gap, then the label,
     * giving 22dp before the text starts.
     */
    val copyButtonContent: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 363304902,
        tracked = false,
    ) @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        // The 6dp gap keeps the 16dp icon and the label apart inside the RowScope.
        Spacer(modifier = Modifier.width(6.dp))
        // labelSmall keeps the text in step with the small icon.
        Text(text = "Copy", style = MaterialTheme.typography.labelSmall, )
    } as @Composable (RowScope.() -> Unit)

    /**
     * A label only, with no icon. Its colour comes from the theme's error role, so it follows the
     * active scheme, and labelSmall matches the Copy label's size.
     */
    val resetButtonContent: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 92242158,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Reset",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    } as @Composable (RowScope.() -> Unit)

    /**
     * Icons.Filled is the same set that Icons.Default points to elsewhere in this object.
     */
    val paymentsIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1929486816,
        tracked = false,
    ) @Composable {
        // Padding comes before size, so the 8dp start inset sits outside the 20dp icon: it takes
        // 28dp of width and 20dp of height.
        Icon(
            imageVector = Icons.Filled.Payments,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    } as @Composable () -> Unit
}
