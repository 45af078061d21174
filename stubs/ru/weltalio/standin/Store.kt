/*
 * STAND-IN SERVER (not part of the app): its in-memory data. `load()` reads the seed
 * (stubs/standin-seed.json: companies, users, their memberships and permissions) and empties
 * everything the app creates itself.
 */
package ru.weltalio.standin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class Company(
    val slug: String,
    val name: String,
    @SerialName("code_mode") val codeMode: String = "barcode",
    @SerialName("is_market_buyer") val isMarketBuyer: Boolean = false,
    @SerialName("phone_sections") val phoneSections: List<String> = emptyList(),
)

@Serializable
data class Membership(
    val company: String,
    val role: String = "",
    val active: Boolean = true,
    val granted: List<String> = emptyList(),
) {
    fun can(permission: String) = permission in granted ||
        (permission in CRM_FAMILY && "crm.access" in granted)

    companion object {
        val CRM_FAMILY = setOf("crm.sales", "crm.logistics", "analytics.calls", "analytics.views")
    }
}

@Serializable
data class User(
    val id: Int,
    val phone: String,
    var password: String,
    @SerialName("full_name") val fullName: String? = null,
    val email: String? = null,
    @SerialName("must_change_password") var mustChangePassword: Boolean = false,
    val memberships: MutableList<Membership> = mutableListOf(),
)

@Serializable
data class Seed(
    val companies: List<Company>,
    val users: List<User>,
    @SerialName("team_channels") val teamChannels: List<TeamChannel> = emptyList(),
    @SerialName("geo_zones") val geoZones: List<GeoZone> = emptyList(),
    @SerialName("app_version") val appVersion: JsonObject? = null,
)

class Store {
    val companies = mutableMapOf<String, Company>()
    val users = mutableMapOf<Int, User>()
    val team = TeamData()
    val crm = CrmData()
    val deals = DealsData()
    val support = SupportData()
    val profile = ProfileData()
    val hr = HrData()
    val market = MarketData()
    val products = ProductsData()
    val receipts = ReceiptsData()
    val inventory = InventoryData()
    val writeoffs = WriteoffsData()
    val aho = AhoData()
    val dashboard = DashboardData()
    val documents = DocumentsData()
    /** Uploaded files by the `/media/...` address handed out for them; `serve()` answers them. */
    val media = mutableMapOf<String, ByteArray>()
    /** The `/media/...` addresses the seed names: without uploaded bytes they answer a placeholder image. */
    val seededMedia = mutableSetOf<String>()

    fun load() {
        val text = Store::class.java.getResourceAsStream("/standin-seed.json")!!.readBytes().decodeToString()
        val seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), text)
        companies.clear()
        seed.companies.forEach { companies[it.slug] = it }
        users.clear()
        seed.users.forEach { users[it.id] = it }
        team.clear()
        team.channels += seed.teamChannels
        crm.load(text)
        deals.load(text)
        support.clear()
        profile.load(seed)
        hr.load(seed)
        market.load(text)
        products.load(text)
        receipts.load(text)
        inventory.clear()
        writeoffs.clear()
        aho.load(text)
        dashboard.load(text)
        documents.clear()
        media.clear()
        seededMedia.clear(); seededMedia += Regex("\"(/media/[^\"]+)\"").findAll(text).map { it.groupValues[1] }
    }

    /** Keeps [bytes] as the file at [address] and hands the address back. */
    fun keep(address: String, bytes: ByteArray): String = address.also { media[it] = bytes }

    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }
}
