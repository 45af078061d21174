package ru.weltalio.app.features.products

import java.util.Locale

/**
 * Нормализует адрес полки до канонического формата `XX-XX-XX-XX-XX`.
 *
 * Поддерживаемые форматы:
 *  - `0115010106`      → `01-15-01-01-06`  (без разделителей)
 *  - `01-15-01-01-06`  → `01-15-01-01-06`  (уже канон, оставляем)
 *
 * Если строка не подходит под правило — возвращаем как есть.
 */
object ShelfCodeParser {
    fun normalize(raw: String): String {
        val s = raw.trim().uppercase(Locale.ROOT)
        // Any dash means the code is already delimited, so it is returned without further checks.
        if (s.contains("-")) return s
        // Leading non-digits are dropped, so "A0115010106" becomes "01-15-01-01-06".
        val digits = s.dropWhile { !it.isDigit() }
        if (digits.isEmpty() || !digits.all { it.isDigit() }) return s
        if (digits.length % 2 != 0) return s
        return digits.chunked(2).joinToString("-")
    }

    fun humanReadable(raw: String): String? {
        val parts = normalize(raw).split("-")
        // Only five-part codes get labels, which also keeps labels[i] in range.
        if (parts.size != 5) return null
        val labels = listOf("Склад", "Зона", "Ряд", "Секция", "Полка")
        return parts.mapIndexed { i, p -> "${labels[i]} $p" }.joinToString(" · ")
    }
}
