/*
 * STAND-IN SERVER (not part of the app): the deals the stand-in holds. For now only what a
 * logistics order creates (CrmRoutes' create-deal); the deals area extends it with its own routes.
 */
package ru.weltalio.standin

class DealLine(val title: String, val count: Int)

class DealRecord(
    val id: Int,
    val company: String,
    val number: String,
    val contactName: String,
    val contactPhone: String,
    val lines: List<DealLine>,
    val logisticsOrder: Int? = null,
)

class DealsData {
    val deals = mutableListOf<DealRecord>()

    fun clear() = deals.clear()

    fun nextId() = (deals.maxOfOrNull { it.id } ?: 0) + 1
}
