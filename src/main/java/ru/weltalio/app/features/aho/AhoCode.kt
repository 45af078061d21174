package ru.weltalio.app.features.aho

/** Нормализация/классификация АХО-кода. */
object AhoCode {
    const val ITEM_PREFIX: String = "00T"
    const val LOCATION_PREFIX: String = "00L"

    enum class Kind { ITEM, LOCATION }

    /** Возвращает машинный вид кода или null, если код не АХО. */
    fun normalize(raw: String): String? {
        // Uppercasing first lets lowercase letters and prefixes match.
        val s = raw.trim().uppercase()
        for (p in listOf(ITEM_PREFIX, LOCATION_PREFIX)) {
            // Machine form is returned as is. It needs only one character after the prefix, and
            // the digits are not checked.
            if (s.startsWith(p) && s.length > p.length) return s
        }
        // Печатаемый вид: «Т-000123» / «Т000123» / «T-000123» (кириллица или латиница). <TYPE><6 цифр>.
        printed(s, listOf("\u0422", "T"), 6)?.let { return ITEM_PREFIX + it }
        // «М-0001»: 4 цифры.
        printed(s, listOf("\u041c", "M"), 4)?.let { return LOCATION_PREFIX + it }
        return null
    }

    fun kind(raw: String): Kind? {
        val code = normalize(raw) ?: return null
        // Anything that is not an item is a location, because normalize only yields these two
        // prefixes.
        return if (code.startsWith(ITEM_PREFIX)) Kind.ITEM else Kind.LOCATION
    }

    fun isAho(raw: String): Boolean = normalize(raw) != null

    /** Человекочитаемый вид с дефисом: «Т-000123» / «М-0001». */
    fun printedLabel(raw: String): String {
        val code = normalize(raw) ?: return raw.trim()
        // Drops the three-character prefix: "00T000123" becomes "Т-000123".
        val digits = code.drop(3)
        return if (code.startsWith(ITEM_PREFIX)) "\u0422-$digits" else "\u041c-$digits"
    }

    /** Печатаемый вид <Letter>-ddd..; принимает опциональный дефис. */
    private fun printed(code: String, letters: List<String>, digits: Int): String? {
        val letter = letters.firstOrNull { code.startsWith(it) } ?: return null
        // Only one hyphen is removed, so "Т--000123" is rejected.
        val rest = code.drop(letter.length).removePrefix("-")
        // The digit count must be exact: "Т-00123" is rejected.
        return if (rest.length == digits && rest.all { it in '0'..'9' }) rest else null
    }
}
