package ru.weltalio.app.features.products

import java.io.File

/** Длительность ролика, в секундах. */
internal fun measureSeconds(file: File): Double =
    durationSeconds(file)
