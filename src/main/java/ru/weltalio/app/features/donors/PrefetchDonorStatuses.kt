package ru.weltalio.app.features.donors

import kotlinx.coroutines.delay
import ru.weltalio.app.AppContainer

// Тихая фоновая предзагрузка вкладок: по порядку первая страница
// каждого статуса кладётся в кеш, чтобы переключение вкладки
// показывалось мгновенно. Любая ошибка просто пропускает статус.
internal suspend fun prefetchDonorStatuses(
    listCache: MutableMap<String, ListSnapshot>,
    container: AppContainer,
) {
    delay(600)
    for ((prefetchStatus, _) in donorStatuses) {
        val key = "$prefetchStatus|"
        // Statuses already cached, including one the visible tab loaded with an empty search, are
        // not requested again.
        if (listCache.containsKey(key)) continue
        runCatching {
            DonorsApi.list(container.apiClient, page = 1, search = "", status = prefetchStatus)
        }.onSuccess {
            listCache[key] = ListSnapshot(it.results, it.count, it.next != null, 1)
        }
        // The pause also follows a failed request, so requests stay spaced.
        delay(250)
    }
}
