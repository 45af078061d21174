package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тред почты аккаунта.
 */
@Serializable
data class MailThread(
    val id: Int,
    @SerialName("thread_key") val threadKey: String = "",
    @SerialName("account_address") val accountAddress: String = "",
    @SerialName("from_name") val fromName: String = "",
    @SerialName("from_addr") val fromAddr: String = "",
    val subject: String = "",
    /** Сниппет треда. */
    val snippet: String = "",
    /** Время треда, может отсутствовать. */
    val ts: String? = null,
    /** Число непрочитанных писем. */
    val unread: Int = 0,
    /** Число писем в треде. */
    val count: Int = 0,
)
