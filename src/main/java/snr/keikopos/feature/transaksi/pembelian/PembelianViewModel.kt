/*
 * Keeps the purchase screen's state as one immutable PembelianState in Compose state. Every change
 * is a copy assigned back to state, which makes the screen recompose. The head number, supplier
 * list and first lokasi are filled when the view model is created. savePembelian writes the cart
 * through the stock DAO and starts a fresh head. resetBarcodeAfterSave then drops the units the
 * saved purchase took.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.stockTransaksiDao
import snr.keikopos.feature.transaksi.pembelian.textile.TextileImportData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher

data class BeliHead(val noTrx: String? = null, val kdSupp: String? = null, val nmSupp: String? = null)

data class PembelianState(
    val beliHead: BeliHead = BeliHead(),
    val listSupplier: List<SupplierModel> = emptyList(),
    val noSj: String = "",
    val selectedLokasi: String? = null,
    val cartItems: List<BeliDetailModel> = emptyList(),
    val selectedDetailItem: BarangModel? = null,
    // Units with their own barcode, per cart line index, and all of them in import order.
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val textileUnits: List<BarangUnitEntity> = emptyList(),
    val showTextileImportPicker: Boolean = false,
    val isParsingTextileFile: Boolean = false,
    val showTextileImportPreview: Boolean = false,
    val textileImportData: TextileImportData? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info
)

/** A new purchase: its number, the suppliers to match and the first lokasi to receive into. */
class PembelianViewModel(
    val sessionManager: SessionManager,
    val scope: CoroutineScope,
    rs: RepositorySwitcher = RepositorySwitcher()
) {
    /**
     * Built once at construction: the number comes from nextNoBeli, and selectedLokasi is the
     * first lokasi's kode, or null when there is none.
     */
    var state by mutableStateOf(
        PembelianState(
            beliHead = BeliHead(noTrx = nextNoBeli()),
            listSupplier = rs.getSupplierRepository().getSupplierList(),
            selectedLokasi = rs.getLokasiRepository().getLokasiList().firstOrNull()?.kode
        )
    )
}

/**
 * Called at construction and after every save, so each new purchase asks the DAO for its number
 * anew.
 */
private fun nextNoBeli() = DatabaseHelper.getDatabase().stockTransaksiDao().nextNo("beli", "BL")

/**
 * Stores the purchase (head, lines, units, stock) and starts the next one, whose units
 * [resetBarcodeAfterSave] clears; returns the saved lines. An empty cart is refused.
 */
fun PembelianViewModel.savePembelian(): List<BeliDetailModel>? {
    val lines = state.cartItems
    if (lines.isEmpty()) {
        state = state.copy(toastMessage = "Belum ada barang untuk disimpan", toastLevel = ToastLevel.Danger)
        return null
    }
    // The !! holds because noTrx is set at construction and after each save. Units from every cart
    // line are flattened into one list. If saveBeli throws, the reset below is never reached and
    // the cart stays.
    DatabaseHelper.getDatabase().stockTransaksiDao().saveBeli(
        state.beliHead.noTrx!!, state.beliHead.kdSupp, state.noSj, state.selectedLokasi, lines, state.cartUnits.values.flatten()
    )
    // A new BeliHead also clears the supplier. The supplier list and selectedLokasi are kept, and
    // so are the units until resetBarcodeAfterSave.
    state = state.copy(beliHead = BeliHead(noTrx = nextNoBeli()), noSj = "", cartItems = emptyList(), selectedDetailItem = null)
    return lines
}

/** After a save the units belong to the saved purchase, so the next one starts without them. */
fun resetBarcodeAfterSave(viewModel: PembelianViewModel) {
    viewModel.state = viewModel.state.copy(cartUnits = emptyMap(), textileUnits = emptyList())
}
