package ru.weltalio.app.features.deals

// Сделки одного дня.
internal class DealDay(val date: String, val items: List<DealRow>)
