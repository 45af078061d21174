package ru.weltalio.app.features.products

import java.io.File
import kotlin.runCatching

/** Удаляет файл, перехватывая исключения. */
internal fun deleteFileCatching(file: File): Result<Boolean> =
    runCatching { file.delete() }
