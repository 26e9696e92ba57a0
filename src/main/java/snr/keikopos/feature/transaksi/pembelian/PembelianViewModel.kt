package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangUnitEntity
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
    var state by mutableStateOf(
        PembelianState(
            beliHead = BeliHead(noTrx = "BL-${SimpleDateFormat("yyMMdd").format(Date())}-001"),
            listSupplier = rs.getSupplierRepository().getSupplierList(),
            selectedLokasi = rs.getLokasiRepository().getLokasiList().firstOrNull()?.kode
        )
    )
}

/** After a save the units belong to the saved purchase, so the next one starts without them. */
fun resetBarcodeAfterSave(viewModel: PembelianViewModel) {
    viewModel.state = viewModel.state.copy(cartUnits = emptyMap(), textileUnits = emptyList())
}
