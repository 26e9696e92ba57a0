package snr.keikopos

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.services.TenantLimitService
import snr.keikopos.stubs.BillingService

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
            rule.onNodeWithText(it, useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun planLimitAnswersForUnpaidAndSetPlans() {
        val free = TenantLimitService.getLimitsFromSession()
        assertEquals("FREE", free.plan)
        assertTrue(TenantLimitService.isWithinItemsLimit(50, free))
        assertFalse(TenantLimitService.isWithinItemsLimit(51, free))
        BillingService.setPlanForTest("PRO")
        assertTrue(TenantLimitService.isWithinItemsLimit(100_000, TenantLimitService.getLimitsFromSession()))
    }
}
