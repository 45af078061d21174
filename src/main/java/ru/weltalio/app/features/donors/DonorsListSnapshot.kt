package ru.weltalio.app.features.donors

// Снимок одной вкладки списка для мгновенного возврата.
class ListSnapshot(
    val items: List<DonorList>,
    val count: Int,
    val hasMore: Boolean,
    val page: Int,
)
