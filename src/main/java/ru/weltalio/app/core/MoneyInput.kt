package ru.weltalio.app.core

/** Денежные суммы в полях ввода. */
object MoneyInput {
    /** Сумма с сервера («125470.00») как её вводят руками («125470»); нечисло — пустая строка. */
    fun plain(raw: String?): String =
        raw?.trim()?.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: ""
}
