package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Элемент справочника — id + name. */
@Serializable
data class CatalogOption(
    val id: Int,
    val name: String = "",
    @SerialName("logo_asset_path") val logoAssetPath: String? = null,
)
