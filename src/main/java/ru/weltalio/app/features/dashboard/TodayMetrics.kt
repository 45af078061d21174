/*
 * Fetches exact counts for dashboard metrics needing an extra request, one call per metric,
 * gathering them into a map keyed by metric. A failed call drops only that metric's entry, while
 * cancellation is rethrown.
 */
package ru.weltalio.app.features.dashboard

import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.features.inventory.InventoryApi
import ru.weltalio.app.features.receipts.ReceiptsApi
import ru.weltalio.app.features.team.TeamApi

/**
 * Дополнительные запросы для метрик, которым нужен точный счётчик.
 * Запросы списков идут с limit = 1 — используется только count.
 * Сбой отдельного запроса отсекает только его метрику.
 */
suspend fun loadTodayExtras(
    metrics: List<TodayMetric>,
    client: ApiClient,
    userId: Int?,
): Map<TodayMetric, Int> {
    val out = mutableMapOf<TodayMetric, Int>()
    // Metrics without needsExtraRequest are never queried and never appear in the result.
    metrics.filter { it.needsExtraRequest }.forEach { m ->
        val n = runCatching {
            when (m) {
                TodayMetric.RECEIPT_DRAFTS -> ReceiptsApi.list(client, status = "draft", pageSize = 1).count
                TodayMetric.INVENTORIES -> InventoryApi.list(client, status = "in_progress", pageSize = 1).count
                // Counted locally among not-done tasks whose assignee equals userId.
                TodayMetric.TASKS -> TeamApi.tasks(client, showDone = false).count { it.assignee == userId }
                TodayMetric.UNREAD -> TeamApi.unread(client).total
                else -> null
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A failed call or an unhandled metric leaves the key absent rather than storing zero.
        if (n != null) out[m] = n
    }
    return out
}
