/*
 * Draws one entry of a product search list: the class is built once with the item list, the
 * selection index and several state maps keyed by item code, and invoke(scope, index) renders the
 * item at that index. The row shows the name and price, then code, unit, optional HPP and
 * per-location stock badges, and then optional rows for variant, batch, unit and customer-price
 * data. Each map is read through .value during composition, so replacing a map's value redraws the
 * rows that read it. A tap hands the item to onItemClick, and the highlight follows selectedIndex.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * The maps are held as MutableState handles rather than plain maps, so updates made after
 * construction still reach rows that are drawn later; every lookup uses item.kode as the key.
 */
class CariBarangItem(
    private val items: List<v_BarangModel>,
    private val onItemClick: (v_BarangModel) -> Unit,
    private val selectedIndex: MutableIntState,
    private val showHPP: Boolean,
    private val stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    private val currentLokasi: String,
    private val varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    private val batchStockMap: MutableState<Map<String, List<Triple<String, String?, Double>>>>,
    private val unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    private val hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>
) {
    /**
     * The index must lie within 0 until items.size, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading intValue here subscribes the row to selectedIndex, so moving the selection
        // recomposes the highlight.
        val isSelected = index == selectedIndex.intValue
        // The selected row gets primaryContainer at 60% alpha; other rows stay transparent so the
        // list background shows through.
        val bgColor: Color =
            if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
            else Color.Transparent

        // background and clickable come before padding, so both the tint and the tap area cover
        // the padded space as well.
        Column(
            Modifier
                .fillMaxWidth()
                .background(bgColor)
                .clickable { onItemClick(item) }
                .padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingSm)
        ) {
            // Row 1: Nama + Harga
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name whatever width the price leaves, and single-line
                // ellipsis keeps a long name from pushing the price off the row; a null name shows
                // as empty text.
                Text(
                    item.nama ?: "",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null harga is shown as 0.
                Text(
                    "${formatThousandSeparator(item.harga ?: 0.0)}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Row 2: Kode badge (+ Satuan) ... HPP badge ... Per-lokasi stok badges
            Row(
                Modifier.padding(top = 4.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Left: Kode
                BadgeBox(item.kode, MaterialTheme.colorScheme.outline)
                // Left: Satuan (if not empty)
                val satuan = item.satuan
                // The unit badge is skipped when satuan is null, empty or only whitespace.
                if (!satuan.isNullOrBlank()) {
                    BadgeBox(satuan, MaterialTheme.colorScheme.secondary)
                }

                // The weighted spacer pushes the HPP and stock badges against the right edge.
                Spacer(Modifier.weight(1f))

                // A null hpp is formatted as 0.
                if (showHPP) {
                    BadgeBox(
                        "H: ${formatThousandSeparator(item.hpp ?: 0.0)}",
                        MaterialTheme.colorScheme.outline,
                        fontSize = 11.sp
                    )
                }

                // Right: Per-lokasi stok badges
                val stokList = stockMap.value[item.kode] ?: emptyList()
                // The total includes the current location; with no entry for this kode the list is
                // empty and the inner row draws no badges.
                val totalStok = stokList.sumOf { it.stok }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Total badge (jika data lokasi lebih dari 1)
                    if (stokList.size > 1) {
                        // The sum badge appears only with two or more location entries, e.g. A at
                        // 5 and B at 3 give a total of 8 ahead of both badges.
                        BadgeBox(
                            "Σ${formatThousandSeparator(totalStok)}",
                            MaterialTheme.colorScheme.outline,
                            fontSize = 10.sp
                        )
                    }

                    // Tampilkan LOKASI LAIN
                    stokList.filter { it.lokasi != currentLokasi }.forEach { stokItem ->
                        val label = "${stokItem.lokasi}:${formatThousandSeparator(stokItem.stok)}"
                        // Zero or negative stock uses the error colour; positive stock uses
                        // tertiary.
                        val color = if (stokItem.stok <= 0) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.tertiary
                        BadgeBox(label, color, fontSize = 10.sp)
                    }

                    // Tampilkan LOKASI SAAT INI di paling kanan
                    stokList.find { it.lokasi == currentLokasi }?.let { stokItem ->
                        val label = "${stokItem.lokasi}:${formatThousandSeparator(stokItem.stok)}"
                        // find takes only the first entry matching currentLokasi, while the filter
                        // above drops every matching entry, so duplicate entries for the current
                        // location show just once, last and in bold.
                        val color = if (stokItem.stok <= 0) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.tertiary
                        BadgeBox(label, color, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            // Varian stock (jika ada)
            varianStockMap.value[item.kode].let { varianList ->
                if (!varianList.isNullOrEmpty()) {
                    // The lookup is null-safe through isNullOrEmpty, so a missing key and an empty
                    // list both skip the whole variant row.
                    Row(
                        Modifier.padding(top = 2.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "Varian:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                        // Each pair is (variant name, stock), drawn in list order.
                        varianList.forEach { (varianNama, stok) ->
                            BadgeBox(
                                "$varianNama: ${formatThousandSeparator(stok)}",
                                MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }

            // Batch stock (jika ada)
            batchStockMap.value[item.kode].let { batchList ->
                if (!batchList.isNullOrEmpty()) {
                    Row(
                        Modifier.padding(top = 2.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "Batch:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                        // Each triple is (batch number, optional location, stock); " @location" is
                        // appended only when the location is not null, so batch "B1" at "G" is
                        // labelled "B1 @G".
                        batchList.forEach { (noBatch, lokasi, stok) ->
                            val batchLabel = noBatch + if (lokasi != null) " @$lokasi" else ""
                            BadgeBox(
                                "$batchLabel: ${formatThousandSeparator(stok)}",
                                MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f),
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }

            // Unit stock (jika ada)
            unitStockMap.value[item.kode].let { unitInfo ->
                if (unitInfo != null && unitInfo.first > 0) {
                    // The unit row needs an entry whose first value (the count) is above zero; an
                    // entry with count 0 is hidden even if its second value is not zero.
                    Row(
                        Modifier.padding(top = 2.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "Unit:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                        // For Pair(3, x) this shows "3 unit" followed by the formatted x in
                        // parentheses.
                        BadgeBox(
                            "${unitInfo.first} unit (${formatThousandSeparator(unitInfo.second)})",
                            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                            fontSize = 9.sp
                        )
                    }
                }
            }

            // Harga customer tier (jika ada)
            hargaCustomerMap.value[item.kode].let { hargaList ->
                if (!hargaList.isNullOrEmpty()) {
                    // The Row and its top padding are emitted whenever the list is non-empty, even
                    // if every entry is skipped below.
                    Row(
                        Modifier.padding(top = 2.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A tier is shown only when its price is positive and differs exactly from
                        // the item's base price, with a null base treated as 0.0; a tier equal to
                        // harga adds nothing new.
                        hargaList.forEach { (tipe, harga) ->
                            if (harga > 0.0 && harga != (item.harga ?: 0.0)) {
                                BadgeBox(
                                    "$tipe: ${formatThousandSeparator(harga)}",
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            }

            // Closing each entry with its own divider separates adjacent rows without the list
            // having to draw separators.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
        }
    }
}
