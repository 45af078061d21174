package ru.weltalio.app.features.crm

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.weltalio.app.ui.theme.Theme

/** Подпись статуса заказа Авито; незнакомый код показывается как есть. */
fun orderStatusTitle(status: String): String = when (status) {
    "on_confirmation" -> "Ждёт подтверждения"
    "ready_to_ship" -> "Ждёт отправки"
    "in_transit" -> "В пути"
    "delivered" -> "Доставлен"
    "on_return" -> "Возврат"
    "in_dispute" -> "Спор"
    "canceled" -> "Отменён"
    "closed" -> "Закрыт"
    else -> status
}

/** Цвет метки статуса: ждёт действий — warning, доставлен — success, отмена/возврат — danger. */
@Composable
fun orderStatusColor(status: String): Color {
    val p = Theme.palette
    return when (status) {
        "on_confirmation", "ready_to_ship" -> p.warning
        "delivered", "closed" -> p.success
        "on_return", "in_dispute", "canceled" -> p.danger
        else -> p.accent
    }
}
