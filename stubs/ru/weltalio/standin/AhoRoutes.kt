/*
 * STAND-IN SERVER (not part of the app): AHO (company assets). Items and places are reference
 * data of the seed (`aho_items`, `aho_locations`); a sticker code names an item («00T» + six
 * digits) or a place («00L» + four digits) by its number. Moving an item changes its place and
 * so the places' counts.
 */
package ru.weltalio.standin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class AhoPlace(val id: Int, val company: String, val seq: Int, val title: String = "", val note: String = "")

@Serializable
data class AhoThing(
    val id: Int,
    val company: String,
    val seq: Int,
    val title: String,
    val group: String = "",
    val status: String = "in_use",
    @SerialName("inv_no") val invNo: String = "",
    val holder: String = "",
    val department: String = "",
    val note: String = "",
    var location: Int? = null,
)

class AhoData {
    val places = mutableListOf<AhoPlace>()
    val things = mutableListOf<AhoThing>()

    @Serializable
    private class Seed(
        @SerialName("aho_locations") val places: List<AhoPlace> = emptyList(),
        @SerialName("aho_items") val things: List<AhoThing> = emptyList(),
    )

    fun load(seedText: String) {
        val seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), seedText)
        places.clear(); places += seed.places
        things.clear(); things += seed.things.map { it.copy() }
    }
}

fun StandInServer.ahoRoutes() {
    val data = store.aho

    fun placeNumber(l: AhoPlace) = "М-%04d".format(l.seq)
    fun placeRef(l: AhoPlace) = buildJsonObject { put("id", l.id); put("seq", l.seq); put("number", placeNumber(l)); put("title", l.title) }
    fun placeJson(l: AhoPlace) = buildJsonObject {
        put("id", l.id); put("seq", l.seq); put("number", placeNumber(l)); put("barcode", "00L%04d".format(l.seq))
        put("title", l.title); put("note", l.note); put("items_count", data.things.count { it.location == l.id })
    }
    fun itemJson(t: AhoThing) = buildJsonObject {
        put("id", t.id); put("title", t.title); put("group", t.group); put("status", t.status); put("inv_no", t.invNo)
        put("holder", t.holder); put("department", t.department); put("note", t.note); put("photos", JsonArray(emptyList()))
        put("seq", t.seq); put("number", "Т-%06d".format(t.seq)); put("barcode", "00T%06d".format(t.seq))
        put("location", data.places.firstOrNull { it.id == t.location }?.let(::placeRef) ?: JsonNull)
    }

    route("GET", "/aho/scan/") {
        val company = membership.company
        val code = query["code"].orEmpty().trim().uppercase()
        val seq = code.drop(3).toIntOrNull()
        val thing = data.things.firstOrNull { code.startsWith("00T") && it.company == company && it.seq == seq }
        val place = data.places.firstOrNull { code.startsWith("00L") && it.company == company && it.seq == seq }
        when {
            thing != null -> buildJsonObject { put("kind", "aho_item"); put("item", itemJson(thing)) }
            place != null -> buildJsonObject {
                put("kind", "aho_location"); put("location", placeJson(place))
                put("items", JsonArray(data.things.filter { it.location == place.id }.map(::itemJson)))
            }
            else -> buildJsonObject { put("kind", "not_found") }
        }
    }

    route("GET", "/aho/locations/") {
        JsonArray(data.places.filter { it.company == membership.company }.map(::placeJson))
    }

    route("POST", "/aho/items/{id}/move/") {
        val t = data.things.firstOrNull { it.id.toString() == groups[0] && it.company == membership.company }
            ?: throw HttpError(404, "Не найдено.")
        val to = str("location_id")?.toIntOrNull()
        if (to != null && data.places.none { it.id == to && it.company == t.company }) throw fieldError("location_id", "Место не найдено.")
        t.location = to
        itemJson(t)
    }
}
