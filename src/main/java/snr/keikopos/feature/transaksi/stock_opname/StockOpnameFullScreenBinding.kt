/*
 * Hosts StockOpnameScreen as a Voyager screen inside the shared scaling and gradient wrappers. Its
 * back action pops the navigator stack.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class StockOpnameFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on navigator reuses one onBack lambda across recompositions
                // until the navigator changes.
                StockOpnameScreen(onBack = remember(navigator) { { navigator.pop() } })
            }
        }
    }
}
