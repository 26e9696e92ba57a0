package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangModel

// This file holds the action button row of the barang screen, the keyboard
// actions that move focus between fields, and the helpers that read digits from
// text input and write them into the barang or additional price state.

@Composable
fun BarangActionButtons(
    isWideScreen: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariDialog: MutableState<Boolean>
) {
    // On narrow screens the scan and search buttons sit in their own row
    if (!isWideScreen.value) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            IconButton(onClick = { showScanner.value = true }) {
                Text("📷", fontSize = 24.sp)
            }
            CommonIconButton(
                icon = Icons.Default.Search,
                onClick = { showCariDialog.value = true },
                size = 48.dp,
                padding = 12.dp
            )
        }
    }
}

fun requestFocusOnDone(focusRequester: FocusRequester, scope: KeyboardActionScope) {
    focusRequester.requestFocus()
}

fun updateNama(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    // toProperCase runs on every edit, not only on save.
    barang.value = current.copy(
        nama = newValue.toProperCase()
    )
}

/**
 * Every non-digit is dropped before parsing, so "Rp 12.500" becomes 12500.0 and "12,5" becomes
 * 125.0; text with no digits gives null.
 */
fun updateHarga(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    barang.value = current.copy(
        harga = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

fun focusHargaGrosirOrDisc(
    focusHargaGrosir: FocusRequester,
    focusDisc: FocusRequester,
    showAdditionalPrices: MutableState<Boolean>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    scope: KeyboardActionScope
) {
    // The grosir field is the next stop only when additional prices are shown and at least one
    // customer type exists; otherwise focus goes to the discount field.
    if (showAdditionalPrices.value && customerTypes.value.isNotEmpty()) {
        focusHargaGrosir.requestFocus()
    } else {
        focusDisc.requestFocus()
    }
}

fun updateHargaGrosir(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    // Same digit-only parsing as harga; no digits leaves hargaGrosir null.
    barang.value = current.copy(
        hargaGrosir = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}

fun updateAdditionalPrice(ct: CustomerTypeEntity, additionalPrices: MutableState<Map<String, Double>>, newValue: String) {
    // Text with no digits maps to 0.0 instead of null, so clearing the field keeps an entry for
    // this customer type. Entries are keyed by ct.nama, so two types with the same nama share one
    // price.
    val newVal = newValue.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
    additionalPrices.value = additionalPrices.value + (ct.nama to newVal)
}

fun ignoreInput(it: String) {}

fun updateStok(barang: MutableState<BarangModel>, newValue: String) {
    val current = barang.value
    // A decimal point is stripped too, so "1.5" is stored as 15.0.
    barang.value = current.copy(
        stok = newValue.filter { it.isDigit() }.toDoubleOrNull()
    )
}
