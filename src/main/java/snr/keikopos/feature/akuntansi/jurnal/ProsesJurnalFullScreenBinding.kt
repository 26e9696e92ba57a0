/*
 * Presents the journal processing screen as a Voyager screen, drawn inside a responsive scaling
 * box over the shared gradient background, with its back action popping the navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ProsesJurnalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless this screen is shown inside a Voyager Navigator.
        val nav = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ProsesJurnalScreen(
                    onBack = { nav.pop() },
                )
            }
        }
    }
}
