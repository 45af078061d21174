package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/** Число непрочитанных сообщений во всех чатах заказов. */
@Serializable
data class UnreadMessagesDTO(val total: Int = 0)
