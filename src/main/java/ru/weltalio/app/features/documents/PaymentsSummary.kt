/*
 * Deserializes a payments summary whose amounts may arrive in any JSON form and turns each into a
 * string through flexString. Missing amounts default to null and a missing count to 0.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PaymentsSummary(
    @SerialName("income") private val incomeRaw: JsonElement? = null,
    @SerialName("refund") private val refundRaw: JsonElement? = null,
    @SerialName("expense") private val expenseRaw: JsonElement? = null,
    @SerialName("total") private val totalRaw: JsonElement? = null,
    val count: Int = 0,
) {
    /** Суммы строкой из сырых JSON-значений */
    val income: String get() = flexString(incomeRaw)
    /**
     * Custom getters call flexString again on every read; nothing is cached.
     */
    val refund: String get() = flexString(refundRaw)
    val expense: String get() = flexString(expenseRaw)
    val total: String get() = flexString(totalRaw)
}
