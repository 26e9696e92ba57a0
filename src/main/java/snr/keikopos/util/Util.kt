/*
 * Gives desktop Compose a back-handling stack and a timestamp helper. Each BackHandler stays
 * registered while it is in composition, and handleBackKey runs the newest enabled one.
 */
package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private class BackEntry(var enabled: Boolean, var onBack: () -> Unit)

// Registered handlers in composition order; the last enabled one is the innermost.
private val backStack = mutableListOf<BackEntry>()

// Desktop stand-in for a system back button: the window sends Escape here.
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val entry = remember { BackEntry(enabled, onBack) }
    /**
     * Runs after each recomposition, so the registered entry uses the latest enabled flag and
     * lambda without registering again.
     */
    SideEffect { entry.enabled = enabled; entry.onBack = onBack }
    DisposableEffect(entry) {
        backStack.add(entry)
        onDispose { backStack.remove(entry) }
    }
}

fun handleBackKey(): Boolean {
    // Disabled entries are skipped; when none is enabled it returns false, so the caller can treat
    // the key as unhandled.
    val entry = backStack.lastOrNull { it.enabled } ?: return false
    entry.onBack()
    return true
}

object DateTimeUtils {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(formatter)
}
