/*
 * Shows the Chart of Account master through the shared MasterCrudScreen, and wraps it as a Voyager
 * screen that pops itself on back.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.master.MasterCrudScreen
import snr.keikopos.feature.master.MasterSpec
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * The last argument, "coa", is also the key ConnectedAccountScreen passes to masterOptions for its
 * account choices.
 */
private val coaSpec = MasterSpec("Chart of Account", "Daftar akun", "coa")

@Composable
fun CoAScreen(onBack: () -> Unit) = MasterCrudScreen(coaSpec, onBack)

class CoAFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The scaling box and gradient background wrap the same screen the composable shows; back
        // pops this screen off the navigator stack.
        ResponsiveScaleBox { CommonGradientBackground { CoAScreen(onBack = { navigator.pop() }) } }
    }
}
