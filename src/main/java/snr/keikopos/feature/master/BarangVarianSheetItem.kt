/*
 * Renders one row of the varian list: the index picks a BarangVarianEntity from the captured items
 * list and shows it through BarangVarianCardContent in a full-width Card with 8 dp rounded
 * corners. The form states it carries hold two attribute and value pairs plus barcode, price and
 * stock, alongside the edit id, form visibility, loading flag and the varian list. All of these
 * pass through unchanged, so one instance serves every row with the same state objects. The items
 * list and the indices handed in must come from the same list, since the lookup is direct.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangVarianEntity

/**
 * Row content of the BarangVarianSheet varian list: shows the varian
 * at the given index in a Card with BarangVarianCardContent.
 *
 * BarangVarianSheet hands its mutable states in when it builds the class,
 * so every row reads the current data.
 */
class BarangVarianSheetItem(
    private val items: List<BarangVarianEntity>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val kodeBarang: String,
    private val editId: MutableState<String?>,
    private val formAtribut1: MutableState<String>,
    private val formNilai1: MutableState<String>,
    private val formAtribut2: MutableState<String>,
    private val formNilai2: MutableState<String>,
    private val formBarcode: MutableState<String>,
    private val formHarga: MutableState<String>,
    private val formStok: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val varianList: MutableState<List<BarangVarianEntity>>
) {

    /**
     * Only the index is used; the LazyItemScope parameter is ignored.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope, i: Int) {
        // Throws if i is outside 0 until items.size; for a list of two varian, only indices 0 and
        // 1 are valid.
        val varian = items[i]
        // The 8 dp corner radius and the surface container colour set this card's look, unlike the
        // unit card, which keeps the default shape.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            // The varian entity and all the shared states go through unchanged, so edits started
            // from this card fill the same form fields that every other row uses.
            BarangVarianCardContent(
                varian = varian,
                scope = scope,
                snackbarHostState = snackbarHostState,
                kodeBarang = kodeBarang,
                editId = editId,
                formAtribut1 = formAtribut1,
                formNilai1 = formNilai1,
                formAtribut2 = formAtribut2,
                formNilai2 = formNilai2,
                formBarcode = formBarcode,
                formHarga = formHarga,
                formStok = formStok,
                showForm = showForm,
                isLoading = isLoading,
                varianList = varianList
            )
        }
    }
}
