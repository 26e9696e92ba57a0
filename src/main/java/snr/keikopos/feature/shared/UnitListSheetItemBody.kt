/*
 * Draws one row of a unit list with all its texts in one color: primary for the selected row and
 * onSurfaceVariant otherwise.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.formatThousandSeparator

/** One unit: name, barcode, qty and production code on the left, the item's price on the right. */
@Composable
internal fun UnitListSheetItemBody(isKeyboard: Boolean, isSelected: Boolean, unit: BarangUnitEntity, barangHarga: Double) {
    // Computed once and used by every text, so the whole row changes color together.
    val color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A unit without a name is titled by its barcode.
            Text(unit.namaUnit ?: unit.barcode, fontWeight = FontWeight.SemiBold, color = color)
            // listOfNotNull drops missing fields. A unit with barcode "A1", qty 3, no production
            // code and lokasi "G1" reads "A1 · Qty 3 · G1".
            Text(
                listOfNotNull(unit.barcode, "Qty ${unit.qty}", unit.kodeProduksi, unit.lokasi).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = color
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // barangHarga is the item's price passed in by the caller, so every unit of one item
            // shows the same amount.
            Text("Rp ${formatThousandSeparator(barangHarga)}", fontWeight = FontWeight.Bold, color = color)
            // Keyboard use picks the highlighted row with Enter.
            if (isKeyboard && isSelected) Text("Enter ↵", style = MaterialTheme.typography.labelSmall, color = color)
        }
    }
}
