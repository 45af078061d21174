package ru.weltalio.app.features.dashboard

import android.content.Context
import android.content.SharedPreferences
import ru.weltalio.app.core.store.AuthStore

/**
 * Хранилище настроек блока «Сегодня». Ключи НЕ привязаны к аккаунту: выбор
 * относится к устройству. Хранит только собственные настройки интерфейса —
 * сериализованные списки коротких ключей метрик и индекс страницы.
 *
 * Модель: до [MAX_CARDS] плиток на экране, каждая — выбор из 1..3 метрик.
 */
object TodayPrefs {
    const val KEY_HIDDEN = "hidden"     // скрыт ли блок
    const val KEY_METRICS = "metrics"   // legacy-список ключей через ','
    const val KEY_CARDS = "cards"       // плитки через ';', ключи через ','
    const val KEY_PAGE = "page"         // сохранённая позиция страницы
    const val MAX_CARDS = 5

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("weltalio.home.today", Context.MODE_PRIVATE)

    /** Метод decode: метрики по ключам, неизвестные пропускаются. */
    fun decode(raw: String): List<TodayMetric> =
        raw.split(",").mapNotNull { k -> TodayMetric.entries.firstOrNull { it.key == k } }

    /** Метод encode: сериализует метрики в «a,b,c». */
    fun encode(metrics: List<TodayMetric>): String = metrics.joinToString(",") { it.key }

    /** Метод decodeCards: плитки по разделителю ';', пустые плитки пропускаются. */
    fun decodeCards(raw: String): List<List<TodayMetric>> =
        raw.split(";").filter { it.isNotBlank() }.map { decode(it) }

    /** Метод encodeCards: сериализует плитки в «a,b;c». */
    fun encodeCards(cards: List<List<TodayMetric>>): String =
        cards.joinToString(";") { encode(it) }

    /**
     * Эффективные метрики: из сохранённого набора ОТБРАСЫВАЕТ недоступные.
     * Если после фильтрации пусто — fallback на priority-выборку из доступных.
     */
    fun resolve(raw: String, auth: AuthStore, moneyVisible: Boolean): List<TodayMetric> {
        val saved = decode(raw).filter { it.isAvailable(auth, moneyVisible) }
        if (saved.isNotEmpty()) return saved.take(TodayMetric.MAX_SELECTED)
        return TodayMetric.priority.filter { it.isAvailable(auth, moneyVisible) }.take(TodayMetric.MAX_SELECTED)
    }

    /**
     * Эффективные плитки: из сохранённых плиток ОТБРАСЫВАЕТ недоступные
     * метрики (плитка, сжатая до пустой, исчезает), до [MAX_CARDS] плиток.
     * Если все плитки сжались — legacy-ключ как единственная плитка, и тот же
     * fallback на priority-выборку, что и [resolve].
     */
    fun resolveCards(
        cardsRaw: String,
        legacyRaw: String,
        auth: AuthStore,
        moneyVisible: Boolean,
    ): List<List<TodayMetric>> {
        val cards = decodeCards(cardsRaw)
            .map { col -> col.filter { it.isAvailable(auth, moneyVisible) }.take(TodayMetric.MAX_SELECTED) }
            .filter { it.isNotEmpty() }
        if (cards.isNotEmpty()) return cards.take(MAX_CARDS)
        // This is reached only when no saved tile has an available metric, including when cardsRaw
        // is blank.
        val legacy = resolve(legacyRaw, auth, moneyVisible)
        // The legacy set becomes one tile. If nothing is available at all, the result is no tiles.
        return if (legacy.isEmpty()) emptyList() else listOf(legacy)
    }

    /** Все метрики из плиток в порядке приоритета. */
    fun union(cards: List<List<TodayMetric>>): List<TodayMetric> {
        val set = cards.flatten().toSet()
        // Duplicates across tiles collapse, the order follows priority, and metrics missing from
        // priority are dropped.
        return TodayMetric.priority.filter { it in set }
    }

    /**
     * Рекомендация: доступные метрики, которых ещё нет на экране;
     * без добавочных — первые доступные.
     */
    fun suggestion(cards: List<List<TodayMetric>>, available: List<TodayMetric>): List<TodayMetric> {
        val shown = cards.flatten().toSet()
        // If every available metric is already shown, the first available ones are suggested
        // anyway. If none are available, the result is empty.
        return available.filter { it !in shown }.ifEmpty { available }.take(TodayMetric.MAX_SELECTED)
    }
}
