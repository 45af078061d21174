package ru.weltalio.app.features.crm

import kotlinx.serialization.Serializable

/** Клиент звонка из справочника клиентов, если номер в нём нашёлся. */
@Serializable
data class CrmCallClient(
    val id: Int? = null,
    val name: String = "",
    val phone: String = "",
)
