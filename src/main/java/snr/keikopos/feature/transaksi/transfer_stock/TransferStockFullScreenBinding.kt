/*
 * Hosts TransferStockScreen as a Voyager screen wrapped in ResponsiveScaleBox and
 * CommonGradientBackground. Its back action pops this entry off the navigator stack.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class TransferStockFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when this screen is composed outside a Voyager Navigator, so it
        // must be pushed onto one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                TransferStockScreen(onBack = remember(navigator) { { navigator.pop() } })
            }
        }
    }
}
