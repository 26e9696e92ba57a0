/*
 * Gives each master card a Voyager route of its own. Every Screen class reads the current
 * navigator and draws its master screen inside ResponsiveScaleBox and CommonGradientBackground. It
 * passes that screen an onBack that pops the navigator. The classes hold no state, so a route can
 * be pushed, popped and pushed again, and everything they show comes from the wrapped screen.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

// The narrow-window routes of the master cards, in the shape of HakAksesFullScreenBinding: back pops the route.

class BarangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when the screen is composed outside a Voyager Navigator, so these
        // routes only work once pushed onto one.
        val navigator = LocalNavigator.currentOrThrow
        // The lambda captures this navigator, so back in BarangScreen removes the top route and
        // returns to whatever pushed it.
        ResponsiveScaleBox { CommonGradientBackground { BarangScreen(onBack = { navigator.pop() }) } }
    }
}

/**
 * Same shape as BarangFullScreenBinding with only the wrapped screen changed, so a change to the
 * wrapping has to be made in every class here.
 */
class JenisFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { JenisScreen(onBack = { navigator.pop() }) } }
    }
}

class CustomerFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { CustomerScreen(onBack = { navigator.pop() }) } }
    }
}

class SupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { SupplierScreen(onBack = { navigator.pop() }) } }
    }
}

class UserFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { UserScreen(onBack = { navigator.pop() }) } }
    }
}

class EDCFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { EDCScreen(onBack = { navigator.pop() }) } }
    }
}

class BiayaFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { BiayaScreen(onBack = { navigator.pop() }) } }
    }
}

class PerusahaanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { PerusahaanScreen(onBack = { navigator.pop() }) } }
    }
}

class LokasiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { LokasiScreen(onBack = { navigator.pop() }) } }
    }
}
