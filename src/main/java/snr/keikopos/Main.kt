/*
 * Starts the desktop point-of-sale app. It opens the database, creates the session, and shows one
 * window whose content is the home screen inside a Voyager navigator. The session and a repository
 * switcher are passed down through composition locals, so screens read them without taking
 * parameters. After each composition, the window's width is copied into AppState, and Escape
 * key-downs are routed to handleBackKey. The home screen pushes full-screen transaction screens
 * onto the navigator and shows the master-data section below its buttons.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.util.handleBackKey

/**
 * This static local has no usable default: reading it outside App's provider throws with this
 * message. Any composable that needs the session must therefore sit under App.
 */
val LocalSessionManager = staticCompositionLocalOf<SessionManager> { error("No session signed in") }
/**
 * The default builds a new RepositorySwitcher whenever the local is read outside a provider. App
 * supplies one remembered instance, so every screen under it shares that same switcher.
 */
val LocalRepositorySwitcher = staticCompositionLocalOf { RepositorySwitcher() }

fun main() {
    // Opens the database and runs its schema before any window appears, so a failure here ends the
    // program before the UI starts.
    DatabaseHelper.getDatabase()
    // The same session object is stored in SessionManager.current for code outside composition and
    // is also passed to App for the local.
    val session = SessionManager().also { SessionManager.current = it }
    application {
        // onKeyEvent returns true to mark an event as consumed. The && chain yields false for
        // key-ups and for every other key, so those events pass on.
        Window(
            onCloseRequest = ::exitApplication,
            title = "KeikoPOS ${BuildKonfig.APP_VERSION}",
            state = rememberWindowState(width = 1280.dp, height = 800.dp),
            // Escape that no field used goes back from the innermost screen.
            onKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && handleBackKey() }
        ) {
            App(session)
        }
    }
}

@Composable
fun App(session: SessionManager) {
    KeikoTheme {
        CompositionLocalProvider(
            LocalSessionManager provides session,
            LocalRepositorySwitcher provides remember { RepositorySwitcher() }
        ) {
            // BoxWithConstraints exposes the window's current maxWidth. SideEffect writes it to
            // AppState only after a composition succeeds, so AppState.windowWidth holds the width
            // of the last composed frame.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val width = maxWidth
                SideEffect { AppState.windowWidth = width }
                // HomeScreen is the navigator's root. Screens pushed from it stack above it, and
                // going back returns to it.
                Navigator(HomeScreen())
            }
        }
    }
}

/** The home: the master-data grid, and the transaction screens. */
class HomeScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when Content runs outside a Navigator. App always places HomeScreen
        // inside one.
        val navigator = LocalNavigator.currentOrThrow
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("KeikoPOS", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each press pushes a newly created screen object onto the navigator's stack.
                    CommonCompactOutlinedButton("Stock Opname", { navigator.push(StockOpnameFullScreenBinding()) })
                    CommonCompactOutlinedButton("Transfer Stock", { navigator.push(TransferStockFullScreenBinding()) })
                    CommonCompactOutlinedButton("SPK", { navigator.push(SPKFullScreenBinding()) })
                    CommonCompactOutlinedButton("Proses Jurnal", { navigator.push(ProsesJurnalFullScreenBinding()) })
                    CommonCompactOutlinedButton("Pembelian", { navigator.push(PembelianFullScreenBinding()) })
                    CommonCompactOutlinedButton("Retur Beli", { navigator.push(ReturBeliFullScreenBinding()) })
                    CommonCompactOutlinedButton("Retur Jual", { navigator.push(ReturJualFullScreenBinding()) })
                }
                // Reads the session from the local, so it is the same object main created and
                // signed in with.
                MasterDataSection(LocalSessionManager.current)
            }
        }
    }
}
