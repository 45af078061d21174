/*
 * Turns one donor's JSON into a card: the companion's from reads every text field through str,
 * then falls back field by field for the title, subtitle and preview image.
 */
package ru.weltalio.app.features.receipts

import org.json.JSONObject

data class StationDonor(
    val id: Int,
    val brand: Int?,
    val title: String,
    val subtitle: String,
    val supplyName: String,
    val thumbnailUrl: String?,
    val donorNumber: String,
) {
    companion object {
        /**
         * A JSON null or a missing key reads as an empty string, and values are trimmed, so the
         * ifEmpty chains treat blank fields as absent.
         */
        private fun JSONObject.str(key: String): String =
            if (isNull(key)) "" else optString(key).trim()

        fun from(id: Int, d: JSONObject): StationDonor {
            val photo = d.optJSONArray("photos")?.optJSONObject(0)
            val gen = d.str("generation_full").ifEmpty { d.str("generation_label") }
                .ifEmpty { d.str("generation_name") }
            // Example: brand Toyota, empty model and generation XV70 give Toyota XV70; if all
            // three are empty, the title is Донор plus the donor number.
            val spec = listOf(d.str("brand_name"), d.str("model_name"), gen)
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .ifEmpty { "Донор ${d.str("donor_number")}".trim() }
            // A year of 0 or less becomes empty and is filtered out, so 2018 with engine 2.5 and
            // no body gives 2018 / 2.5.
            val year = if (d.optInt("year", 0) > 0) "${d.optInt("year")}" else ""
            val sub = listOf(year, d.str("engine_name"), d.str("body_name"))
                .filter { it.isNotEmpty() }
                .joinToString(" / ")
            // Превью: сначала у донора, затем у первой фотографии.
            val thumb = d.str("thumbnail_url")
                .ifEmpty { photo?.str("thumbnail_url").orEmpty() }
                .ifEmpty { photo?.str("effective_url").orEmpty() }
                .ifEmpty { photo?.str("url").orEmpty() }
            // A brand of 0 and an empty thumbnail become null.
            return StationDonor(
                id = id,
                brand = d.optInt("brand", 0).takeIf { it > 0 },
                title = spec,
                subtitle = sub,
                supplyName = d.str("supply_name"),
                thumbnailUrl = thumb.takeIf { it.isNotEmpty() },
                donorNumber = d.str("donor_number"),
            )
        }
    }
}
