package ru.weltalio.app.features.dashboard

import ru.weltalio.app.core.store.AuthStore

/**
 * «Сегодня»: метрики, которые можно положить в hero главной.
 */
enum class TodayMetric(val key: String, val caption: String, val title: String) {
    DEALS("deals", "сделок", "Сделки за день"),
    REVENUE("revenue", "приход", "Приход за день"),
    IN_SALE("inSale", "в продаже", "Товары в продаже"),
    RESERVED("reserved", "в резерве", "Товары в резерве"),
    RECEIPT_DRAFTS("receiptDrafts", "к приёмке", "Черновики поступлений"),
    INVENTORIES("inventories", "пересчёт", "Пересчёты в работе"),
    TASKS("tasks", "мои задачи", "Мои открытые задачи"),
    UNREAD("unread", "в чатах", "Непрочитанное в чатах");

    /** Метрика видна только если соответствующий модуль открыт (или она про деньги/всегда). */
    fun isAvailable(auth: AuthStore, moneyVisible: Boolean): Boolean = when (this) {
        // The when covers every entry, so a new metric needs an availability rule. Each module
        // accepts either its view right or its edit right.
        DEALS -> auth.can("deal.view") || auth.can("deal.manage")
        // Revenue checks no permission and follows only the caller's moneyVisible flag.
        REVENUE -> moneyVisible
        IN_SALE, RESERVED -> auth.can("product.view") || auth.can("product.edit")
        RECEIPT_DRAFTS -> auth.can("doc.view") || auth.can("doc.receipt")
        INVENTORIES -> auth.can("doc.view") || auth.can("doc.inventory")
        TASKS, UNREAD -> true
    }

    /** Нужен ли отдельный запрос, чтобы получить значение. */
    val needsExtraRequest: Boolean
        get() = this == RECEIPT_DRAFTS || this == INVENTORIES || this == TASKS || this == UNREAD

    /**
     * Rank comes from priority, not declaration order. RESERVED ranks last although it is declared
     * right after IN_SALE.
     */
    companion object {
        /** Сколько метрик можно выбрать сразу. */
        const val MAX_SELECTED = 3

        /** Порядок метрик по приоритету. */
        val priority = listOf(
            DEALS, REVENUE, IN_SALE, RECEIPT_DRAFTS,
            INVENTORIES, TASKS, UNREAD, RESERVED,
        )
    }
}
