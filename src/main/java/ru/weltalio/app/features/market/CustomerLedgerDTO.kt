package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * Per-customer ledger: the customer with their kits, reserved kits, payments and totals.
 */
@Serializable
data class CustomerLedgerDTO(
    val customer: MarketCustomerDTO,
    val kits: List<LedgerKitDTO> = emptyList(),
    val reserved: List<ReservedKitDTO> = emptyList(),
    val payments: List<KitPaymentDTO> = emptyList(),
    val totals: LedgerTotalsDTO = LedgerTotalsDTO(),
)
