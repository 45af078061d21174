package ru.weltalio.app.features.dashboard

/** Полный комплект настроек «Сегодня». */
class TodayPrefsState(
    val hidden: Boolean,
    /** Legacy-набор — для fallback, когда плиток нет. */
    val raw: String,
    /** Плитки через ';', ключи через ','. */
    val cardsRaw: String,
)
