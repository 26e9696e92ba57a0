/*
 * Shows a dialog with a single barcode field that takes focus shortly after opening, so a scanner
 * that types like a keyboard fills it directly. Enter in the field and the OK button both run the
 * same submit, which hands the trimmed code to onScanned. Closing the dialog is left to the caller
 * through onScanned or onDismiss.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import snr.keikopos.global.CommonCompactOutlinedInput

/** A desktop barcode scanner types the code like a keyboard and ends it with Enter. */
@Composable
fun ScannerDialog(onDismiss: () -> Unit, onScanned: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Blank input is ignored, and " ABC " is reported as "ABC". The field is not cleared here.
    val submit: () -> Unit = { if (code.isNotBlank()) onScanned(code.trim()) }
    // The short delay lets the dialog's field be attached before focus is requested.
    LaunchedEffect(Unit) { delay(100); focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan Barcode") },
        text = {
            Column {
                Text("Arahkan scanner ke barcode, atau ketik kode lalu tekan Enter.")
                CommonCompactOutlinedInput(
                    value = code,
                    onValueChange = { code = it.replace("\n", "") },
                    label = "Barcode",
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) { submit(); true } else false
                    }
                )
            }
        },
        confirmButton = { TextButton(submit) { Text("OK") } },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } }
    )
}
