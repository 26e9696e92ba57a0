/*
 * Keeps the window width as observable Compose state and derives a wide-screen flag from it at
 * 840dp. It also holds the shared spacing, corner and width values used across screens.
 * Composables read the flag through the State, so they recompose when it changes.
 */
package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

object AppState {
    // Main.kt keeps this at the window's current width.
    var windowWidth by mutableStateOf(1280.dp)
    /**
     * `derivedStateOf` notifies readers only when the boolean flips. For example, going from 900dp
     * to 1000dp changes nothing, while going from 900dp to 800dp does.
     */
    private val wideScreen = derivedStateOf { windowWidth >= 840.dp }

    fun isWideScreenState(): State<Boolean> = wideScreen

    // A desktop always has a physical keyboard.
    fun isHardwareKeyboardAvailable(): Boolean = true
}

object CommonUiDimens {
    val spacingXXs = 2.dp
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp
    val cornerSm = 6.dp
    val cornerMd = 12.dp
    const val screenContentWidthFraction = 0.95f

    // Plain read of the state, so click handlers may call it outside composition.
    fun isWideScreen(): Boolean = AppState.isWideScreenState().value
}
