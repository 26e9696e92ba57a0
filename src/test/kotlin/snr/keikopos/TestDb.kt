/*
 * Test helpers. freshDatabase gives each test an empty database and a signed-in session, and
 * setScreen composes one screen with the same theme and providers the program uses.
 */
package snr.keikopos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.stubs.BillingService
import snr.keikopos.theme.KeikoTheme

/** Points the program at a new temporary database with only the seed rows, and signs in. */
fun freshDatabase(): KeikoDatabase {
    DatabaseHelper.close()
    // Only the unique name is wanted: the empty file is deleted, so the database starts new at
    // that path.
    val file = File.createTempFile("keikopos-test", ".db").apply { delete(); deleteOnExit() }
    // Set after close and before getDatabase, so the reopened database uses the new path.
    System.setProperty("keikopos.db", file.path)
    BillingService.setPlanForTest(null)
    SessionManager.current = SessionManager()
    return DatabaseHelper.getDatabase()
}

/**
 * Adapts a composable lambda to a Screen, so the lambda can be the root of the Navigator and
 * screens under test can push and pop routes.
 */
private class ContentScreen(val content: @Composable () -> Unit) : Screen {
    @Composable
    override fun Content() = content()
}

/** Shows [content] as the program does: in the theme, with the session, repositories and a navigator. */
fun ComposeContentTestRule.setScreen(content: @Composable () -> Unit) = setContent {
    KeikoTheme {
        CompositionLocalProvider(
            LocalSessionManager provides SessionManager.current!!,
            LocalRepositorySwitcher provides RepositorySwitcher()
        ) { Navigator(ContentScreen(content)) }
    }
}
