/*
 * Maps the signed-in tenant's plan to an item limit and answers whether a count fits it; a session
 * with no plan counts as FREE.
 */
package snr.keikopos.services

import snr.keikopos.data.SessionManager

data class TenantLimits(val plan: String, val maxItems: Int?)

/** What the tenant's plan allows; a null maximum is no limit. */
object TenantLimitService {
    private val itemsPerPlan = mapOf("FREE" to 50, "BASIC" to 1000, "PRO" to null)

    fun getLimitsFromSession(): TenantLimits {
        val plan = SessionManager.current?.getPlan() ?: "FREE"
        // The in check tells PRO, whose null value means no limit, apart from an unknown plan
        // name, which falls back to FREE's 50.
        return TenantLimits(plan, if (plan in itemsPerPlan) itemsPerPlan[plan] else itemsPerPlan["FREE"])
    }

    fun isWithinItemsLimit(count: Int, limits: TenantLimits): Boolean = limits.maxItems == null || count <= limits.maxItems

    fun describeLimits(limits: TenantLimits): String =
        "Paket ${limits.plan}: maksimal ${limits.maxItems?.toString() ?: "tak terbatas"} barang."
}
