/*
 * Pairs each support status key with its Russian display label and separately lists the key order
 * of the normal flow.
 */
package ru.weltalio.app.features.support

object SupportStatus {
    val all = listOf(
        "new" to "Новое",
        "accepted" to "Приняли",
        "task_review" to "Проверка задачи",
        "in_progress" to "В работе",
        "testing" to "Тест",
        "waiting_company" to "Ждём компанию",
        "resolved" to "Готово",
    )
    /**
     * waiting_company is left out of this sequence, though it has a label in all.
     */
    val flow = listOf("new", "accepted", "task_review", "in_progress", "testing", "resolved")
    /**
     * Returns the label of the first matching pair, or the key itself when it is unknown, so
     * label("closed") gives "closed".
     */
    fun label(key: String) = all.firstOrNull { it.first == key }?.second ?: key
}
