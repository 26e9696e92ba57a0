/*
 * Shows a dialog for printing barcode labels. The user can toggle the price line and choose a
 * label size, with a one-line preview of the label text. On confirm, the choices go to `onPrint`
 * and the dialog closes.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BarcodeLabelPrintDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onPrint: (showPrice: Boolean, labelSize: LabelSize) -> Unit,
    count: Int,
    nama: String,
    barcode: String,
    priceText: String,
    isWideScreen: Boolean
) {
    // Returning early drops the remembered choices, so every opening starts again from the
    // defaults.
    if (!show) return
    // The price is ticked by default only when there is price text to show.
    var showPrice by remember { mutableStateOf(priceText.isNotEmpty()) }
    var labelSize by remember { mutableStateOf(LabelSize.MEDIUM) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = if (isWideScreen) Modifier.widthIn(max = 480.dp) else Modifier.fillMaxWidth(),
        title = { Text("Cetak Label Barcode") },
        text = {
            Column {
                Text("$count label")
                // Tapping the text toggles the option the same way as tapping the checkbox.
                Row(Modifier.clickable { showPrice = !showPrice }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(showPrice, { showPrice = it })
                    Text("Tampilkan harga")
                }
                Text("Ukuran label", style = MaterialTheme.typography.labelLarge)
                // One radio button per `LabelSize`, in declaration order; tapping the whole row
                // also selects it.
                LabelSize.entries.forEach { size ->
                    Row(Modifier.clickable { labelSize = size }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(labelSize == size, { labelSize = size })
                        Text(size.label)
                    }
                }
                // The preview joins the name, the barcode and, when shown and non-empty, the
                // price. For example, "Kopi | 123 | Rp5.000".
                Text(
                    listOfNotNull(nama, barcode, priceText.takeIf { showPrice && it.isNotEmpty() }).joinToString(" | "),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = { TextButton({ onPrint(showPrice, labelSize); onDismiss() }) { Text("Cetak") } },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } }
    )
}
