package ru.weltalio.app.features.crm

import kotlinx.serialization.Serializable

/** Объявление: заголовок, цена, картинка и ссылка. */
@Serializable
data class CrmListing(
    val title: String = "",
    val price: String = "",
    val image: String = "",
    val url: String = "",
)
