package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Текущая сделка по изделию. State — сырые ключи состояния. */
@Serializable
data class CurrentDeal(
    val id: Int,
    val number: String = "",
    val state: String = "",
    @SerialName("state_display") val stateDisplay: String = "",
    val customer: String = "",
) {
    /** Удерживает ли сделка изделие. Проверяется `state` (сырой ключ),
     *  а не `stateDisplay` (подпись для показа). */
    val holdsProduct: Boolean get() = state in HOLDING_STATES

    companion object {
        /**
         * Matching uses exact raw keys, so any state not listed, including a key added later by
         * the server, counts as not holding the product.
         */
        val HOLDING_STATES = setOf(
            "reserved",
            "expired",
            "awaiting_payment",
            "partial_paid",
            "ready_to_deliver",
        )
    }
}
