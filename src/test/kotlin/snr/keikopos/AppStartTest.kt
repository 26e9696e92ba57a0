/*
 * Starts the whole App on a new database and checks three things: what a first run shows, the plan
 * limits a fresh session gets, and how opening a master differs between a narrow and a wide
 * window. Each test gets its own database from setUp.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.services.TenantLimitService
import snr.keikopos.stubs.BillingService
import snr.keikopos.util.handleBackKey

class AppStartTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        freshDatabase()
    }

    @Test
    fun startOnNewDatabaseShowsEveryMasterCard() {
        rule.setContent { App(SessionManager.current!!) }
        listOf("Barang", "Jenis", "BOM", "Customer", "Supplier", "Rekanan", "Perusahaan", "Lokasi", "User",
            "Hak Akses", "EDC", "Biaya", "CoA", "Connected Account").forEach {
            // Searches the unmerged tree, so a label inside a merged clickable card is still found
            // as its own node.
            rule.onNodeWithText(it, useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun planLimitAnswersForUnpaidAndSetPlans() {
        val free = TenantLimitService.getLimitsFromSession()
        assertEquals("FREE", free.plan)
        // A fresh session has no plan, so FREE's limit of 50 applies, and it is inclusive.
        assertTrue(TenantLimitService.isWithinItemsLimit(50, free))
        assertFalse(TenantLimitService.isWithinItemsLimit(51, free))
        BillingService.setPlanForTest("PRO")
        // The limits are read again after the plan changes; PRO has no maximum.
        assertTrue(TenantLimitService.isWithinItemsLimit(100_000, TenantLimitService.getLimitsFromSession()))
    }

    @Test
    fun narrowWindowPushesTheCardsRouteWideOpensItInlineAndBackReturns() {
        // A state value, so setting it later recomposes the Box at the new width within the same
        // content.
        var width by mutableStateOf(600.dp)
        rule.setContent { Box(Modifier.width(width)) { App(SessionManager.current!!) } }
        rule.onNodeWithText("Jenis").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Data Jenis").fetchSemanticsNodes().isNotEmpty() }
        // In a narrow window the master replaces the home, so the title text is gone until Kembali
        // goes back.
        rule.onNodeWithText("KeikoPOS").assertDoesNotExist()
        rule.onNodeWithContentDescription("Kembali").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Supplier").fetchSemanticsNodes().isNotEmpty() }

        width = 1200.dp
        rule.onNodeWithText("Jenis").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Data Jenis").fetchSemanticsNodes().isNotEmpty() }
        // In a wide window the master opens beside the home. handleBackKey closes it and returns
        // true because a handler is registered.
        rule.onNodeWithText("KeikoPOS").assertExists()
        rule.runOnIdle { assertTrue(handleBackKey()) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Data Jenis").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Supplier").assertExists()
    }
}
