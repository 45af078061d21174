package ru.weltalio.app.features.deals

/** A deal to open immediately: id + optional seed data. */
internal class OpenedDeal(val id: Int, val seed: DealDTO?)
