package ru.weltalio.app.features.documents

// Тип содержимого элемента списка по умолчанию: без типа.
internal val ReturnsListItemsDefaultContentType: (Any?) -> Nothing? = { null }
