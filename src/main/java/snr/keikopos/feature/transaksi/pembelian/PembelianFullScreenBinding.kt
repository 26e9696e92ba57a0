/*
 * Voyager route for the purchase screen: it draws PembelianScreen inside the scale box and
 * gradient background and pops itself when the screen asks to go back.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PembelianFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws unless this route is composed inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembering the lambda keyed on navigator keeps one instance across
                // recompositions; onBack pops this screen off the navigator stack.
                PembelianScreen(onBack = remember(navigator) { { navigator.pop() } })
            }
        }
    }
}
