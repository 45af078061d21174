package ru.weltalio.app.features.inventory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.features.receipts.ReceiptDocument

/**
 * Инвентаризация. `discrepancy_summary` приходит сырым объектом и разбирается в `summary`.
 */
@Serializable
data class InventoryDTO(
    val document: ReceiptDocument = ReceiptDocument(),
    @SerialName("inventory_type") val inventoryType: String = "partial_warehouse",
    @SerialName("inventory_type_display") val inventoryTypeDisplay: String = "",
    @SerialName("selection_filter") val selectionFilter: SelectionFilter = SelectionFilter(),
    /** Сырым объектом; разбирается, только если в нём есть `expected_total`. */
    @SerialName("discrepancy_summary") val discrepancySummaryRaw: JsonObject? = null,
    @SerialName("previous_count_at") val previousCountAt: String? = null,
    @SerialName("previous_count_number") val previousCountNumber: String = ""
) {
    /**
     * Read from the nested document on every access; this class keeps no id of its own.
     */
    val id: Int get() = document.id

    /**
     * A missing or null shelf list in the selection filter comes back as an empty list, so callers
     * never need a null check.
     */
    val shelves: List<String> get() = selectionFilter.shelves.orEmpty()

    /** Сводка расхождений; null, если её нет или она не разбирается. */
    val summary: InventorySummary?
        get() = discrepancySummaryRaw
            ?.takeIf { "expected_total" in it }
            ?.let { runCatching { summaryJson.decodeFromJsonElement(InventorySummary.serializer(), it) }.getOrNull() }
}

/** Decoder of the raw `discrepancy_summary` object. */
private val summaryJson get() = appJson
