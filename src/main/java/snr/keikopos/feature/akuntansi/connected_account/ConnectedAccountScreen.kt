/*
 * Edits the Connected Account master through MasterCrudScreen, where each row carries a required
 * coa_kode whose choices come from masterOptions("coa"), the key the CoA spec uses. A Voyager
 * screen wraps it and pops itself on back. The subtitle lists the two keys ProduksiJurnalDao
 * exposes, PERSEDIAAN and SELISIH_STOK.
 */
package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.ProduksiJurnalDao
import snr.keikopos.feature.master.MasterCrudScreen
import snr.keikopos.feature.master.MasterField
import snr.keikopos.feature.master.MasterSpec
import snr.keikopos.feature.master.masterOptions
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

// The kode is the account key Proses Jurnal posts; each key points at one CoA account.
private val connectedAccountSpec = MasterSpec(
    "Connected Account", "Kode: ${ProduksiJurnalDao.PERSEDIAAN}, ${ProduksiJurnalDao.SELISIH_STOK}", "connected_account",
    listOf(MasterField("coa_kode", "Akun CoA", masterOptions("coa"), required = true))
)

@Composable
fun ConnectedAccountScreen(onBack: () -> Unit) = MasterCrudScreen(connectedAccountSpec, onBack)

class ConnectedAccountFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Back pops this screen off the navigator stack, the same way CoAFullScreenBinding does.
        ResponsiveScaleBox { CommonGradientBackground { ConnectedAccountScreen(onBack = { navigator.pop() }) } }
    }
}
