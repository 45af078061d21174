package ru.weltalio.app.features.products

import java.util.Locale

import ru.weltalio.app.features.aho.AhoCode

/**
 * Человекочитаемые сообщения «код не найден» — что именно отсканировали и почему
 * справочник товаров по нему не находит. Чистая логика.
 *
 * Сначала — не пытаемся ли мы отыскать в каталоге товар по коду, который им быть не может:
 * наклейки АХО (вещи / места) сюда попадать не должны.
 */
object BarcodeMessages {

    /**
     * The trimmed code drives every check below and is what the messages show.
     */
    fun notFound(rawCode: String): String {
        val code = rawCode.trim()
        // AHO stickers return here, before any shelf or article rule can match them.
        AhoCode.kind(code)?.let { kind ->
            return when (kind) {
                AhoCode.Kind.ITEM ->
                    "Это наклейка АХО на вещь компании, а не товар. " +
                        "Откройте её сканером на Главной."
                AhoCode.Kind.LOCATION ->
                    "Это наклейка места АХО, а не полки склада. " +
                        "Откройте её сканером на Главной."
            }
        }
        val article = ProductArticleParser.normalize(code)
        // Полка: код с дефисом или «S» и дальше только цифры.
        val shelf = code.contains("-") ||
            (code.uppercase(Locale.ROOT).startsWith("S") && code.drop(1).all { it.isDigit() })
        // Чужой код: не наша бирка (B… / 00B…), не полка, от 12 символов и только цифры.
        val foreign = !code.uppercase(Locale.ROOT).startsWith("B") &&
            !code.uppercase(Locale.ROOT).startsWith("00B") &&
            !shelf &&
            code.length >= 12 &&
            code.all { it.isDigit() }
        // A lone "S" counts as a shelf, because drop(1) is empty and all{} on an empty string is
        // true. A 13-digit 4601234567890 is foreign; 11 digits is not.
        return when {
            shelf -> "Полка ${ShelfCodeParser.normalize(code)} не найдена"
            // Порядок важен: полка проверяется раньше чужого штрих-кода, а чужой код — раньше артикула.
            foreign -> "Это чужой штрих-код ($code) — заводской с упаковки или от прежней системы. " +
                "Отсканируйте бирку Weltalio (начинается с 00B) или введите артикул вручную."
            // Reached only when the code is neither a shelf nor foreign.
            article != null -> "Товар с артикулом $article не найден"
            else -> "По коду «$code» ничего не найдено"
        }
    }
}
