/*
 * Shows the Rekanan master list with a subtitle worded for the company's business type, and gives
 * it a Voyager route that pops itself on back.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import androidx.compose.runtime.remember
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.master.MasterCrudScreen
import snr.keikopos.feature.master.MasterSpec
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

@Composable
fun RekananScreen(onBack: () -> Unit) {
    // With no current company the type is null, so ProductionLabels.get returns its default
    // wording.
    val labels = ProductionLabels.get(LocalSessionManager.current.getCurrentPerusahaan()?.tipeUsaha)
    // Remembered per labels, so the spec is not rebuilt on every recomposition.
    MasterCrudScreen(remember(labels) { MasterSpec("Rekanan", "Kelola ${labels.rekanan}", "rekanan") }, onBack)
}

class RekananFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { RekananScreen(onBack = { navigator.pop() }) } }
    }
}
