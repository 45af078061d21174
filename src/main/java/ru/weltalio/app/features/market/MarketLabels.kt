/*
 * Maps server codes for listing status, order status, order events and currency to Russian display
 * text, returning the code itself when it is unknown. It also formats prices and ISO-style date
 * strings for display, with price built from formatGrouped plus the currency symbol.
 */
package ru.weltalio.app.features.market

import ru.weltalio.app.core.store.formatGrouped

/** Русские подписи под серверные коды. */
object MarketLabels {
    fun listingStatus(s: String) = when (s) {
        "active" -> "На витрине"
        "sold" -> "Продан"
        "archived" -> "Снят с продажи"
        "draft" -> "Черновик"
        else -> s
    }

    fun orderStatus(s: String) = when (s) {
        "requested" -> "Заявка"
        "confirmed" -> "Подтверждён"
        "shipped" -> "Отгружен"
        "received" -> "Получен"
        "cancelled" -> "Отменён"
        else -> s
    }

    fun orderEvent(a: String) = when (a) {
        "created" -> "Заявка создана"
        "confirmed" -> "Продавец подтвердил"
        "shipped" -> "Отгружен"
        "received" -> "Получен покупателем"
        "cancelled" -> "Отменён"
        "auto_declined" -> "Отклонён автоматически (продан другому)"
        else -> a
    }

    /** Код валюты → символ; неизвестные показываем как есть. */
    fun currencySymbol(code: String) = when (code) {
        "RUB" -> "₽"
        "USD" -> "$"
        "EUR" -> "€"
        "JPY", "CNY" -> "¥"
        "KRW" -> "₩"
        else -> code
    }

    /** Сгруппированное число и символ валюты | "Цена по запросу". */
    fun price(raw: String?, currency: String = "RUB"): String {
        // A null or non-numeric raw value, such as an empty string, shows the on-request text;
        // "1500.5" parses and gets grouped.
        val v = raw?.toDoubleOrNull() ?: return "Цена по запросу"
        return "${formatGrouped(v)} ${currencySymbol(currency)}"
    }

    /** "ГГГГ-ММ-ДД…" → ДД.ММ.ГГГГ */
    fun date(raw: String?): String {
        // Strings shorter than ten characters lack a full date prefix, so an empty string is
        // shown.
        if (raw == null || raw.length < 10) return ""
        val d = raw.take(10).split("-")
        // If the first ten characters do not split into exactly three dash parts, they are shown
        // unchanged.
        if (d.size != 3) return raw.take(10)
        return "${d[2]}.${d[1]}.${d[0]}"
    }
}
