package ru.weltalio.app.features.crm

// Этапы логистики.
val LogisticsStages = listOf(
    "new" to "Новые",
    "assembly" to "Сборка",
    "ready" to "Готов к отправке",
    "shipped" to "Отправлен",
    "arrived" to "Прибыл",
    "return" to "Возврат",
)
