package ru.weltalio.app.core.store

import kotlinx.serialization.Serializable

/**
 * Обёртка над [DashboardStats] со снимком времени сохранения.
 * [companySlug] — компания-владелец кеша. Nullable: у записей без этого поля
 * значение будет null.
 */
@Serializable
data class CachedStats(
    val stats: DashboardStats,
    val savedAtMillis: Long,
    val companySlug: String? = null,
)
