/*
 * Renders one row of the unit list: the index picks a BarangUnitEntity from the captured items
 * list, and the row shows BarangUnitCardContent inside a full-width Card. The edit id, form,
 * visibility, loading and list states are held as fields and passed on unchanged. Every row built
 * from one instance therefore shares the same MutableState objects, and a write made through one
 * card is seen by the other rows and by whoever created the instance.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangUnitEntity

/**
 * Row content of the BarangUnitSheet unit list: shows the unit
 * at the given index in a Card with BarangUnitCardContent.
 */
class BarangUnitSheetItem(
    private val items: List<BarangUnitEntity>,
    private val scope: CoroutineScope,
    private val kodeBarang: String,
    private val snackbarHostState: SnackbarHostState,
    private val editId: MutableState<String?>,
    private val formBarcode: MutableState<String>,
    private val formNama: MutableState<String>,
    private val formStok: MutableState<String>,
    private val formHarga: MutableState<String>,
    private val formKodeProduksi: MutableState<String>,
    private val formLokasi: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val unitList: MutableState<List<BarangUnitEntity>>
) {

    /**
     * The LazyItemScope is accepted but not used; only the index decides what is drawn.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope, i: Int) {
        // The index must lie in 0 until items.size, or the lookup throws; with three units, only
        // 0, 1 and 2 are valid.
        val unit = items[i]
        // Full width with the theme's surface colour as container, so cards line up in the column
        // whatever their content.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // The unit plus every shared state goes through, letting the card content read and
            // write the edit form for this unit.
            BarangUnitCardContent(
                unit = unit,
                scope = scope,
                kodeBarang = kodeBarang,
                snackbarHostState = snackbarHostState,
                editId = editId,
                formBarcode = formBarcode,
                formNama = formNama,
                formStok = formStok,
                formHarga = formHarga,
                formKodeProduksi = formKodeProduksi,
                formLokasi = formLokasi,
                showForm = showForm,
                isLoading = isLoading,
                unitList = unitList
            )
        }
    }
}
