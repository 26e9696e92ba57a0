/*
 * A navigator screen that shows the sales-return screen inside the scaling box and gradient
 * background. When that screen asks to go back, it pops itself off the navigation stack.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturJualFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturJualScreen(onBack = { navigator.pop() })
            }
        }
    }
}
