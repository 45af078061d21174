package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/** Открыть резерв (reserve_days из поля; если не число — передаётся null). */
internal suspend fun requestReserve(
    container: AppContainer,
    dealId: Int,
    reserveDays: MutableState<String>,
): DealDTO = DealDetailApi.reserve(container.apiClient, dealId, reserveDays.value.toIntOrNull())
