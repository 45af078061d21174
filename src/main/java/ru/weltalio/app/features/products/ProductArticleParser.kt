package ru.weltalio.app.features.products

/**
 * Нормализация артикула: «S» + только цифры → null, берётся часть после последней «B»,
 * остаток должен состоять из цифр, ведущие нули убираются («B00123» → «123»).
 */
object ProductArticleParser {
    fun normalize(raw: String): String? {
        var s = raw.trim().uppercase()
        // префикс S, за которым только цифры, не разбирается
        if (s.startsWith("S") && s.drop(1).all { it.isDigit() }) return null
        // убрать всё до последней «B» включительно
        val bIndex = s.lastIndexOf('B')
        // Text before the last B is dropped: "AB1B002" keeps "002", giving "2".
        if (bIndex >= 0) s = s.substring(bIndex + 1)
        if (s.isEmpty() || !s.all { it.isDigit() }) return null
        // убрать ведущие нули
        val stripped = s.trimStart('0')
        // All zeros, as in "B000", yield "0" rather than empty.
        return stripped.ifEmpty { "0" }
    }
}
