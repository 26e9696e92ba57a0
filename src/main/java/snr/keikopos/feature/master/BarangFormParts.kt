/*
 * Small Compose pieces the barang screens use: styled text and a styled button, a radio option and
 * a checkbox with clickable labels, a searchable dropdown that picks a KodeNamaModel by kode, and
 * one row of the barang list. The dropdown keeps its own typed text but reports only a chosen kode
 * through onSelected. The list row formats stock per lokasi and farmasi data that the caller has
 * already loaded.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.KodeNamaModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

// The small parts the barang form is built from.

/** A number as an input field shows it: plain digits, and empty for none. */
internal fun Double?.asInput(): String = this?.let { formatNumber(it) } ?: ""

/**
 * Body text, white unless another color is given.
 */
@Composable
fun BarangText(text: String, isBold: Boolean = false, modifier: Modifier = Modifier, color: Color = Color.White) {
    Text(text, modifier = modifier, color = color, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun BarangButton(text: String, onClick: () -> Unit, shape: Shape = RoundedCornerShape(6.dp), modifier: Modifier = Modifier) {
    // Uses tighter content padding than a default Button, for compact forms.
    Button(onClick = onClick, modifier = modifier, shape = shape, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun BarangRadioButton(label: String, modifier: Modifier, selected: String, value: String, text: String, onSelect: () -> Unit, isBold: Boolean = false) {
    // The whole row, label included, selects the option; it shows as selected when selected equals
    // value.
    Row(modifier.clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected == value, onClick = onSelect)
        Text("$label $text", fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun BarangCheck(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Clicking the label passes the opposite of checked, while the box itself passes its new
    // value.
    Row(Modifier.clickable { onChange(!checked) }.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A field that picks one row of [listObject]: typing filters the rows by kode or nama, and a
 * chosen row passes its kode to [onSelected]. [initialText] is the chosen kode.
 */
@Composable
fun BarangMultiInputDialog(
    initialText: String,
    modifier: Modifier = Modifier,
    labelText: String = "Jenis",
    placeholderText: String = "Cari jenis...",
    onSelected: (String) -> Unit,
    listObject: List<KodeNamaModel>
) {
    // A kode is shown as "kode - nama" when the list holds it, and as the bare kode otherwise.
    fun shown(kode: String) = listObject.find { it.kode == kode }?.let { "${it.kode} - ${it.nama ?: ""}" } ?: kode
    // The typed text resets to the display of the chosen row whenever initialText or the list
    // changes.
    var text by remember(initialText, listObject) { mutableStateOf(shown(initialText)) }
    var expanded by remember { mutableStateOf(false) }
    // While the field still shows the current choice, every row is offered. Once it is edited,
    // rows match by a case-insensitive substring of kode or nama, so "ob" finds both kode OB1 and
    // nama Obat.
    val matches = if (text == shown(initialText)) listObject else listObject.filter {
        it.kode.contains(text, ignoreCase = true) || it.nama?.contains(text, ignoreCase = true) == true
    }
    ExposedDropdownMenuBox(expanded, { expanded = it }, modifier) {
        // Typing opens the menu; the PrimaryEditable anchor lets the field take typed text while
        // the menu hangs from it.
        CommonCompactOutlinedInput(
            text, { text = it; expanded = true }, labelText,
            Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, true),
            placeholder = placeholderText,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }
        )
        // The menu stays hidden while no row matches, even when expanded is true.
        ExposedDropdownMenu(expanded && matches.isNotEmpty(), { expanded = false }) {
            // A pick closes the menu, shows the row as "kode - nama", and reports only its kode.
            matches.forEach { m ->
                DropdownMenuItem(text = { Text("${m.kode} - ${m.nama ?: ""}") }, onClick = {
                    expanded = false
                    text = shown(m.kode)
                    onSelected(m.kode)
                })
            }
        }
    }
}

/** One item of the list: kode and nama, price, its stock per lokasi and, for APOTEK, its farmasi data. */
@Composable
fun barangRowItem(index: Int, barang: v_BarangModel, stokLokal: List<StockPerLokasi>?, onClick: () -> Unit, farmasi: BarangFarmasiEntity?, currentTipeUsaha: String) {
    // Dividers go between rows, never above the first one.
    if (index > 0) HorizontalDivider()
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${barang.kode} - ${barang.nama ?: ""}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // A missing harga shows as Rp 0.
            Text("Rp " + formatThousandSeparator(barang.harga ?: 0.0), style = MaterialTheme.typography.bodySmall)
        }
        // Stock reads as "lokasi: qty" pairs separated by two spaces; a null or empty list gives
        // an empty string.
        val stok = stokLokal.orEmpty().joinToString("  ") { "${it.lokasi}: ${formatThousandSeparator(it.stok)}" }
        // listOfNotNull drops a missing jenis, a missing satuan, or empty stock text, so no stray
        // separators appear.
        Text(listOfNotNull(barang.namaJenis, barang.satuan, stok.ifEmpty { null }).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
        // Farmasi details show only when the business type is exactly APOTEK and the item has a
        // farmasi row.
        if (currentTipeUsaha == "APOTEK" && farmasi != null) {
            Text(listOfNotNull(farmasi.kategoriObat, farmasi.bentukSediaan, farmasi.indikasi).joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}
