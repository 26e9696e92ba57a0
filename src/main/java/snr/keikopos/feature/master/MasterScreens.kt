/*
 * Describes each master card as a MasterSpec and hands it to the shared MasterCrudScreen. A card's
 * titles, extra fields and insert defaults live here, while listing and editing come from
 * MasterCrudScreen. Extra fields take their choices from option lambdas: either masterOptions over
 * another master, or a fixed list where each value is paired with itself. The customer card alone
 * switches between two specs through a pair of chips.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager

/** The permission keys MasterDataSection checks, one per card. */
val PERMISSION_KEYS = listOf(
    "Barang", "Jenis", "BOM", "Customer", "Supplier", "Rekanan", "Perusahaan", "Lokasi",
    "Users", "Akses", "EDC", "Biaya", "CoA", "ConnectedAccount"
)

private val jenisSpec = MasterSpec("Data Jenis", "Kategori kelompok barang", "jenis")
private val supplierSpec = MasterSpec("Data Supplier", "Manajemen data pemasok", "supplier")
private val lokasiSpec = MasterSpec("Data Lokasi", "Cabang dan gudang", "lokasi")
private val edcSpec = MasterSpec("Data EDC", "Mesin EDC pembayaran non-tunai", "edc")
private val biayaSpec = MasterSpec("Data Biaya", "Biaya tambahan", "biaya")
private val customerSpec = MasterSpec(
    "Data Customer", "Manajemen data pelanggan", "customer",
    listOf(MasterField("customer_type_id", "Tipe Customer", masterOptions("customer_type", "id")))
)
/**
 * Has no extra fields and backs the Tipe Customer view of CustomerScreen.
 */
private val customerTypeSpec = MasterSpec("Tipe Customer", "Harga barang dibedakan per tipe customer", "customer_type")
/**
 * Each permission key is both value and label, and multi = true lets one role hold several keys.
 */
private val hakAksesSpec = MasterSpec(
    "Hak Akses", "Atur peran pengguna", "hak_akses",
    listOf(MasterField("permissions", "Izin Menu", { PERMISSION_KEYS.map { it to it } }, multi = true))
)
// A new user joins the signed-in user's company.
private val userSpec = MasterSpec(
    "Data User", "Pengaturan akun pengguna", "users",
    listOf(MasterField("hak_akses_id", "Hak Akses", masterOptions("hak_akses", "id"), required = true)),
    onInsert = { mapOf("perusahaan_id" to SessionManager.current?.getCurrentPerusahaan()?.id) }
)
/**
 * APOTEK and TEXTILE are the values that ProductionLabels.get gives their own wording; RETAIL and
 * PRODUKSI get its default labels.
 */
private val perusahaanSpec = MasterSpec(
    "Perusahaan", "Profil identitas", "perusahaan",
    listOf(MasterField("tipe_usaha", "Tipe Usaha", { listOf("RETAIL", "APOTEK", "PRODUKSI", "TEXTILE").map { it to it } }, required = true))
)

@Composable
fun JenisScreen(onBack: () -> Unit) = MasterCrudScreen(jenisSpec, onBack)

@Composable
fun SupplierScreen(onBack: () -> Unit) = MasterCrudScreen(supplierSpec, onBack)

@Composable
fun LokasiScreen(onBack: () -> Unit) = MasterCrudScreen(lokasiSpec, onBack)

@Composable
fun EDCScreen(onBack: () -> Unit) = MasterCrudScreen(edcSpec, onBack)

@Composable
fun BiayaScreen(onBack: () -> Unit) = MasterCrudScreen(biayaSpec, onBack)

@Composable
fun HakAksesScreen(onBack: () -> Unit) = MasterCrudScreen(hakAksesSpec, onBack)

@Composable
fun UserScreen(onBack: () -> Unit) = MasterCrudScreen(userSpec, onBack)

@Composable
fun PerusahaanScreen(onBack: () -> Unit) = MasterCrudScreen(perusahaanSpec, onBack)

/** Customers, and the customer types the item form prices per type. */
@Composable
fun CustomerScreen(onBack: () -> Unit) {
    // Not keyed, so the customer list is shown again each time CustomerScreen leaves and re-enters
    // composition.
    var showTypes by remember { mutableStateOf(false) }
    // Both views go through the same MasterCrudScreen call with the same header, so the chips stay
    // visible whichever spec is active.
    MasterCrudScreen(if (showTypes) customerTypeSpec else customerSpec, onBack, header = {
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exactly one chip is selected: the first while showTypes is false, the second while
            // it is true.
            FilterChip(!showTypes, { showTypes = false }, { Text("Customer") })
            FilterChip(showTypes, { showTypes = true }, { Text("Tipe Customer") })
        }
    })
}
