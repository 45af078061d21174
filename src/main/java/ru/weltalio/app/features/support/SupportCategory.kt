/*
 * Maps support category keys to Russian display labels, in a fixed order.
 */
package ru.weltalio.app.features.support

object SupportCategory {
    val all: List<Pair<String, String>> = listOf(
        "question" to "Вопрос",
        "problem" to "Ошибка",
        "billing" to "Оплата",
        "idea" to "Предложение",
    )

    /**
     * Unknown keys come back unchanged, e.g. label("other") returns "other".
     */
    fun label(key: String): String = all.firstOrNull { it.first == key }?.second ?: key
}
