/*
 * Serializable holder for pending payments and their totals; both fields have defaults, so absent
 * keys still decode.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class PendingPaymentsDTO(
    val pending: List<PendingPaymentDTO> = emptyList(),
    val totals: PendingTotalsDTO = PendingTotalsDTO()
)
