package ru.weltalio.app.features.receipts

/**
 * Вкладка приёмки на станции: «Запчасти / Шины / Диски / Колёса»,
 * запчасти — по умолчанию.
 */
enum class StationTab(
    val key: String,
    val label: String,
    val type: String,       // part | wheel
    val rim: Boolean,       // есть диск (колёса)
    val tire: Boolean,      // есть шина (колёса)
    val nameLabel: String,
    val describeLabel: String,
) {
    PART("part", "Запчасти", "part", false, false, "Запчасть", "запчасти"),
    TIRE("tire", "Шины", "wheel", false, true, "Шина", "шины"),
    RIM("rim", "Диски", "wheel", true, false, "Диск", "диска"),
    WHEEL("wheel", "Колёса", "wheel", true, true, "Колесо", "колеса");

    /**
     * TIRE, RIM and WHEEL all share type "wheel", so this is true only for PART.
     */
    val isPart: Boolean get() = type == "part"

    companion object {
        /**
         * An unknown key falls back to PART.
         */
        fun of(key: String): StationTab = entries.firstOrNull { it.key == key } ?: PART

        /** Вкладка по типу позиции и флагам диска/шины. */
        fun of(type: String?, hasRim: Boolean, hasTire: Boolean): StationTab =
            if ((type ?: "part") == "part") PART
            else when {
                // Both flags are checked first; a null type counts as part, and a non-part type
                // with neither flag becomes TIRE.
                hasRim && hasTire -> WHEEL
                hasRim -> RIM
                else -> TIRE
            }
    }
}
