package ru.weltalio.app.core.store

import kotlinx.serialization.Serializable

/**
 * Компания, к которой у пользователя есть доступ.
 */
@Serializable
data class CompanyMembershipInfo(
    val slug: String,
    val name: String,
    val codeMode: String? = null,
    val role: String = "",
    val isMarketBuyer: Boolean = false,
    /**
     * Секции, доступные для телефона в этой компании. По умолчанию пусто.
     */
    val phoneSections: List<String> = emptyList(),
)
