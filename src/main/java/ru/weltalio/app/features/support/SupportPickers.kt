package ru.weltalio.app.features.support

/**
 * Запуск файл-пикеров для сообщений поддержки.
 */
class SupportPickers(
    val pickPhotos: () -> Unit,
    val pickFiles: () -> Unit,
)
