package ru.weltalio.app.features.hr

import kotlinx.serialization.Serializable

/** Дни пользователя; если поля нет в ответе — пустой список. */
@Serializable
data class HrUserDaysResponse(
    val days: List<HrUserDay> = emptyList(),
)
