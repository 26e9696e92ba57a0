/*
 * Provides the shared Compose pieces used across screens: a toast state with colour-coded
 * snackbars, badge and menu cards, headers, compact inputs and buttons, a gradient background and
 * a box that scales down its content. A `ToastState` is created once per screen by
 * `rememberToast`. `show` records the level and launches the snackbar, and `CustomToastSnackbar`
 * picks its colour from that level. The other composables are stateless wrappers that apply the
 * common dimensions from `CommonUiDimens`.
 */
package snr.keikopos.global

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Each level maps to one container colour in `CustomToastSnackbar`.
 */
enum class ToastLevel { Info, Success, Warning, Danger }

/** A snackbar message in its [level]'s colour; a new one replaces the one showing. */
class ToastState(val host: SnackbarHostState, private val scope: CoroutineScope) {
    /**
     * A single level for the whole state. Because a new message dismisses the one showing, the
     * level always belongs to the latest call to `show`.
     */
    var level by mutableStateOf(ToastLevel.Info)

    fun show(message: String, level: ToastLevel) {
        // The level is set before the new snackbar starts, so it is drawn in the new colour.
        this.level = level
        // `showSnackbar` waits behind any snackbar already showing, so dismissing the current one
        // first lets the new message appear at once.
        host.currentSnackbarData?.dismiss()
        // `showSnackbar` suspends until the snackbar is dismissed, so it runs in a coroutine. The
        // scope is cancelled when the composable that called `rememberToast` leaves composition.
        scope.launch { host.showSnackbar(message) }
    }
}

@Composable
fun rememberToast(): ToastState {
    val scope = rememberCoroutineScope()
    // Remembered, so recompositions reuse the same host and state; the scope is captured at first
    // composition.
    return remember { ToastState(SnackbarHostState(), scope) }
}

@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    val container = when (level) {
        ToastLevel.Info -> Color(0xFF1565C0)
        ToastLevel.Success -> Color(0xFF2E7D32)
        ToastLevel.Warning -> Color(0xFFEF6C00)
        ToastLevel.Danger -> Color(0xFFC62828)
    }
    // All four levels use white text and action colour on the level's container colour.
    Snackbar(snackbarData = data, containerColor = container, contentColor = Color.White, actionColor = Color.White)
}

@Composable
fun BadgeBox(text: String, color: Color, fontSize: TextUnit = 11.sp, fontWeight: FontWeight = FontWeight.SemiBold) {
    // A one-line label drawn in `color` on a 12% alpha tint of the same colour, with small
    // corners.
    Text(
        text = text,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = 1,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(CommonUiDimens.cornerSm))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

// Variant 1 tints the card with the item's colour; any other variant keeps a plain surface.
@Composable
fun MenuCard(
    title: String,
    description: String,
    icon: DrawableResource,
    badges: List<String>,
    color: Color,
    onClick: () -> Unit,
    variant: Int
) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        colors = CardDefaults.cardColors(
            containerColor = if (variant == 1) color.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title doubles as the icon's content description.
            Image(painterResource(icon), contentDescription = title, modifier = Modifier.size(40.dp))
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = color)
                // The description is limited to two lines and ellipsized beyond that.
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    // Badges take the card's colour at a smaller 10sp size.
                    badges.forEach { BadgeBox(it, color, fontSize = 10.sp) }
                }
            }
        }
    }
}

@Composable
fun CommonSurfaceCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 2.dp,
        modifier = Modifier.padding(CommonUiDimens.spacingXs),
        content = content
    )
}

@Composable
fun CommonTopAppBar(title: String, subtitle: String, onBack: () -> Unit, backIcon: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingXs, vertical = CommonUiDimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            // A supplied `backIcon` replaces the default back arrow; the click still calls
            // `onBack`.
            if (backIcon != null) backIcon() else Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
        }
        Column {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun LocalHeaderSection(title: String, subtitle: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `weight(1f)` takes the free width, pushing the close button to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Tutup")
        }
    }
}

@Composable
fun CommonCompactOutlinedInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    readOnly: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // Always single-line with small text. The placeholder slot is filled only when a placeholder
    // string is given, so null leaves the slot empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodySmall,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, style = MaterialTheme.typography.bodySmall) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true
    )
}

// Accepts only digits and '-', at most the 10 characters of yyyy-MM-dd.
@Composable
fun CommonDateInput(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> if (text.length <= 10 && text.all { it.isDigit() || it == '-' }) onValueChange(text) },
        modifier = modifier,
        textStyle = MaterialTheme.typography.bodySmall,
        label = { Text(label) },
        placeholder = { Text("yyyy-MM-dd", style = MaterialTheme.typography.bodySmall) },
        singleLine = true
    )
}

@Composable
fun CommonCompactOutlinedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Smaller corners and padding than the default outlined button.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXs)
    ) {
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun CommonIconButton(icon: ImageVector, onClick: () -> Unit, size: Dp, padding: Dp) {
    IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        Icon(icon, contentDescription = null, modifier = Modifier.padding(padding))
    }
}

@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A vertical gradient from the theme background at the top to `primaryContainer` at the
    // bottom.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(colors.background, colors.primaryContainer)))) {
        content()
    }
}

// Lays content out at no less than 480dp wide and scales it down to fit narrower windows.
@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // For example, a 360dp window gives 0.75. Any width of 480dp or more gives 1. Widths under
        // 240dp stay at 0.5, so the content is laid out wider than the window.
        val scale = (maxWidth / 480.dp).coerceIn(0.5f, 1f)
        // Only the density is scaled and `fontScale` is kept. Because sp sizes are converted
        // through density, text shrinks along with everything else.
        CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
            content()
        }
    }
}
