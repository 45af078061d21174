/*
 * Holds dashboard figures decoded from snake_case JSON keys, with defaults so absent fields decode
 * to zero, empty or null, and derives a display string for today's revenue.
 */
package ru.weltalio.app.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardStats(
    val announcement: Announcement? = null,
    @SerialName("products_in_sale") val productsInSale: Int = 0,
    @SerialName("reserved_count") val reservedCount: Int? = null,
    @SerialName("deals_today_count") val dealsTodayCount: Int = 0,
    @SerialName("deals_today_revenue") val dealsTodayRevenue: String = "0",
    @SerialName("money_visible") val moneyVisible: Boolean? = null,
    val currency: String = "RUB",
    @SerialName("generated_at") val generatedAt: String = "",
) {
    val revenueDisplay: String
        get() {
            // Revenue arrives as text, and empty or unparsable text falls back to 0.0 instead of
            // throwing.
            val n = dealsTodayRevenue.toDoubleOrNull() ?: 0.0
            val formatted = formatGrouped(n)
            // Only "RUB" gets the ruble sign; any other code is appended as given, so "EUR" ends
            // the string with " EUR".
            return if (currency == "RUB") "$formatted ₽" else "$formatted $currency"
        }

    @Serializable
    data class Announcement(
        val title: String = "",
        val text: String = "",
    )
}
