package ru.weltalio.app.features.deals

/** Deal groups used as list filter tabs. */
enum class DealsGroup(val value: String, val title: String) {
    /**
     * The empty value is dropped from the query, so this tab applies no group filter.
     */
    ALL("", "Все"),
    NEW("new", "Черновики"),
    IN_WORK("in_work", "В работе"),
    DELIVERED("delivered", "Выданы"),
    CANCELLED("cancelled", "Отменены");
}
