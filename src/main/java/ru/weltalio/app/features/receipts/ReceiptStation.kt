package ru.weltalio.app.features.receipts

// Дефолтное наименование запчасти для станции приёмки.
const val STATION_DEFAULT_PART_NAME = "Автозапчасть"
