/*
 * STAND-IN SERVER (not part of the app): the deals the stand-in holds, with their states, holds,
 * payments, lines and shipment photos, the customers (with their balance) and the products a deal
 * can sell. A logistics order creates a deal too (CrmRoutes' create-deal); DealsRoutes.kt serves
 * the deals area's endpoints.
 */
package ru.weltalio.standin

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class DealLine(var title: String, val count: Int, var id: Int = 0, val product: Int? = null, var price: BigDecimal = BigDecimal.ZERO) {
    val total: BigDecimal get() = price * BigDecimal(count)
}

/** A product a deal can sell (the product store's part that deals read). */
class DealProduct(val id: Int, val company: String, val number: String, val name: String, val price: BigDecimal)

class Customer(val id: Int, val company: String, val name: String, val phone: String, var balance: BigDecimal = BigDecimal.ZERO)

class DealRecord(
    val id: Int,
    val company: String,
    val number: String,
    val contactName: String,
    val contactPhone: String,
    lines: List<DealLine>,
    val logisticsOrder: Int? = null,
) {
    val lines = lines.toMutableList()
    var date: String = LocalDate.now().toString()
    var state = "draft"
    /** States left, newest last: what revert_state goes back to. */
    val history = mutableListOf<String>()
    var customer: Int? = null
    var warehouse: Int? = null
    var responsible: Int? = null
    var source: Int? = null
    var comment = ""
    var deliveryAddress = ""
    var deliveryComment = ""
    var reservationUntil: String? = null
    var paid: BigDecimal = BigDecimal.ZERO
    var skipReason: String? = null
    /** User id of whoever holds the deal open. */
    var heldBy: Int? = null
    /** Shipment photo names; their bytes in [DealsData.photoBytes]. */
    val photos = mutableListOf<String>()

    val total: BigDecimal get() = lines.fold(BigDecimal.ZERO) { sum, l -> sum + l.total }
}

class DealsData {
    val deals = mutableListOf<DealRecord>()
    val products = mutableListOf<DealProduct>()
    val customers = mutableListOf<Customer>()
    val photoBytes = mutableMapOf<String, ByteArray>()
    private var lineIds = 0
    private var photoIds = 0

    /** Seeded reference lists: payment sources and deal sources, per company. */
    var paymentSources = listOf<JsonObject>()
    var dealSources = listOf<JsonObject>()

    fun load(seedText: String) {
        deals.clear(); products.clear(); customers.clear(); photoBytes.clear()
        lineIds = 0; photoIds = 0
        val seed = Json.parseToJsonElement(seedText).jsonObject
        paymentSources = seed["payment_sources"]?.jsonArray.orEmpty().map { it.jsonObject }
        dealSources = seed["deal_sources"]?.jsonArray.orEmpty().map { it.jsonObject }
    }

    fun nextId() = (deals.maxOfOrNull { it.id } ?: 0) + 1
    fun nextLineId() = ++lineIds
    fun nextPhotoName(dealId: Int) = "deal-$dealId-${++photoIds}.jpg"

    /** A product deals can sell outside the product store (test-side data). */
    fun addProduct(company: String, name: String, price: String): DealProduct =
        DealProduct((products.maxOfOrNull { it.id } ?: 0) + 1, company, "P-%05d".format(products.size + 1), name, BigDecimal(price))
            .also { products += it }
}
