/*
 * Sets the program's light Material 3 colour scheme from a few named colours and wraps content in
 * it. Anything not set here, such as typography, shapes and the colour roles left out, comes from
 * MaterialTheme's defaults.
 */
package snr.keikopos.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public, so screens can use these colours directly; successSoft and neonAqua are not placed in
 * the scheme and can be reached only by name.
 */
val primary = Color(0xFF1565C0)
val successSoft = Color(0xFF2E9D5B)
val night800 = Color(0xFF263043)
val night700 = Color(0xFF37445C)
val neonAqua = Color(0xFF0097A7)
val violet = Color(0xFF7B4FD6)
val errorSoft = Color(0xFFD9534F)

@Composable
fun KeikoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFD6E4FA),
            onPrimaryContainer = Color(0xFF0B2E5C),
            secondary = night700,
            onSecondary = Color.White,
            tertiary = violet,
            onTertiary = Color.White,
            error = errorSoft,
            onError = Color.White,
            background = Color(0xFFF5F7FB),
            onBackground = night800,
            surface = Color.White,
            onSurface = night800,
            surfaceVariant = Color(0xFFE6EAF2),
            onSurfaceVariant = night700,
            outline = Color(0xFF6B778C),
            outlineVariant = Color(0xFFC5CCD8)
        ),
        content = content
    )
}
