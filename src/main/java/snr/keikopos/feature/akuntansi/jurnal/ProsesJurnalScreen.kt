/*
 * Lets the user pick a date range, post the journal for it through ProduksiJurnalDao, and see that
 * range's journal rows with debit and credit totals. Both dates are kept as ISO text. periode
 * turns them into a checked pair or null, and both the LaunchedEffect and proses go through it
 * before touching the dao. proses posts with prosesJurnal, whose non-null result is an error
 * message, and reloads rows with jurnal only on success. JurnalLine lays out the header, the rows
 * and the total with the same column weights, so the columns line up.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.JurnalRow
import snr.keikopos.db.produksiJurnalDao
import snr.keikopos.global.CommonDateInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.rememberToast
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.util.BackHandler

/**
 * Posts the journal of the period's stock movements (the stock opname differences) to the CoA
 * accounts that Connected Account names, and shows the period's entries with their totals.
 */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    BackHandler { onBack() }
    // remember keeps one dao for the life of this composition.
    val dao = remember { DatabaseHelper.getDatabase().produksiJurnalDao() }
    val toast = rememberToast()
    // Defaults to the first day of the current month, as yyyy-MM-dd text.
    var dari by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var sampai by remember { mutableStateOf(LocalDate.now().toString()) }
    var rows by remember { mutableStateOf(listOf<JurnalRow>()) }

    // Returns null when either date fails to parse or dari is after sampai. A single day, with
    // dari equal to sampai, is accepted.
    fun periode(): Pair<String, String>? {
        val d = runCatching { LocalDate.parse(dari) }.getOrNull() ?: return null
        val s = runCatching { LocalDate.parse(sampai) }.getOrNull() ?: return null
        return if (d.isAfter(s)) null else d.toString() to s.toString()
    }
    fun proses() {
        // An invalid period shows a warning and posts nothing.
        val (d, s) = periode() ?: return toast.show("Periode tidak valid", ToastLevel.Warning)
        // A non-null result is an error message, shown as a danger toast; rows then stay as they
        // were.
        dao.prosesJurnal(d, s)?.let { return toast.show(it, ToastLevel.Danger) }
        // Rows are reloaded only after a successful post, so the success toast counts the rows of
        // the period just posted.
        rows = dao.jurnal(d, s)
        toast.show("Jurnal periode $d s/d $s diproses: ${rows.size} baris", ToastLevel.Success)
    }
    // The period's entries already posted show as soon as the period is valid.
    LaunchedEffect(dari, sampai) { periode()?.let { (d, s) -> rows = dao.jurnal(d, s) } }

    // The Box lets the snackbar sit over the bottom of the column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Proses Jurnal", subtitle = "Jurnal mutasi stok per periode", onBack = onBack)
            CommonSurfaceCard {
                Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        CommonDateInput(value = dari, onValueChange = { dari = it }, label = "Dari tanggal", modifier = Modifier.width(170.dp))
                        CommonDateInput(value = sampai, onValueChange = { sampai = it }, label = "Sampai tanggal", modifier = Modifier.width(170.dp))
                        Button(onClick = ::proses) { Text("Proses") }
                    }
                    // The header uses the same JurnalLine as the rows, so its columns line up with
                    // theirs.
                    JurnalLine("Tanggal", "Akun", "Keterangan", "Debit", "Kredit", bold = true)
                    HorizontalDivider()
                    // weight(1f) gives the list the height left over, which keeps the total line
                    // below it.
                    LazyColumn(Modifier.weight(1f)) {
                        items(rows) {
                            JurnalLine(it.tanggal, "${it.coaKode} ${it.coaNama}", it.keterangan, formatThousandSeparator(it.debit), formatThousandSeparator(it.kredit))
                        }
                    }
                    HorizontalDivider()
                    // Totals are summed from the shown rows on each recomposition, not read from
                    // the dao.
                    JurnalLine("", "", "Total", formatThousandSeparator(rows.sumOf { it.debit }), formatThousandSeparator(rows.sumOf { it.kredit }), bold = true)
                }
            }
        }
        // CustomToastSnackbar draws each message with the level stored in toast.level.
        SnackbarHost(toast.host, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toast.level) }
    }
}

/**
 * One table row of five cells weighted 1, 2, 3, 1.2 and 1.2, with the amounts right-aligned; bold
 * marks the header and the total.
 */
@Composable
private fun JurnalLine(tanggal: String, akun: String, keterangan: String, debit: String, kredit: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
        JurnalCell(tanggal, 1f, bold); JurnalCell(akun, 2f, bold); JurnalCell(keterangan, 3f, bold)
        JurnalCell(debit, 1.2f, bold, TextAlign.End); JurnalCell(kredit, 1.2f, bold, TextAlign.End)
    }
}

/**
 * A RowScope extension, so the cell can take its share of the row with weight.
 */
@Composable
private fun RowScope.JurnalCell(text: String, w: Float, bold: Boolean, align: TextAlign = TextAlign.Start) = Text(
    text, Modifier.weight(w), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    style = MaterialTheme.typography.bodySmall, textAlign = align
)
