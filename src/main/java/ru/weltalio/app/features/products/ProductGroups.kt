/*
 * Maps product status keys to Russian titles, with "all" as the last entry.
 */
package ru.weltalio.app.features.products

/** Группы товаров по статусу: ключ → русский заголовок. */
object ProductGroups {
    /**
     * With duplicate keys, lookup returns the earliest pair.
     */
    val all: List<Pair<String, String>> = listOf(
        "posted" to "В продаже",
        "reserved" to "Резерв",
        "draft" to "Черновики",
        "sold" to "Продано",
        "written_off" to "Списаны",
        "deleted" to "Удалённые",
        "all" to "Все"
    )

    /**
     * Unknown keys fall back to the key itself, so title("archived") returns "archived".
     */
    fun title(key: String): String = all.firstOrNull { it.first == key }?.second ?: key
}
