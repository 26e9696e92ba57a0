// STAND-IN for the billing service, which this program does not include: every tenant is on
// the unpaid (FREE) plan; only a test's own call to setPlanForTest gives it another.
package snr.keikopos.stubs

object BillingService {
    private var testPlan: String? = null

    fun planOf(@Suppress("UNUSED_PARAMETER") perusahaanId: String?): String = testPlan ?: "FREE"

    /** For tests only: null returns every tenant to the unpaid plan. */
    fun setPlanForTest(plan: String?) {
        testPlan = plan
    }
}
