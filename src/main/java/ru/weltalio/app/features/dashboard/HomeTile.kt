/*
 * Lists the home screen tiles, each fixing a string key, a title and subtitle, an icon and a
 * TileColor. isAllowed maps a set of granted permission strings to whether a tile may be shown.
 * Fourteen of the sixteen tiles need at least one of one or two named permissions, and TEAM_CHAT
 * and TASKS are allowed for any set. Tiles hold no state, so the check can be called in any order
 * and as often as needed.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.CurrencyRuble
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * key is a camelCase string that differs from the enum name, as in TEAM_CHAT with "teamChat"; all
 * sixteen keys are distinct, so a key identifies exactly one tile.
 */
enum class HomeTile(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: TileColor,
) {
    SCANNER(
        key = "scanner",
        title = "Сканер",
        subtitle = "Товар или полка по коду",
        icon = androidx.compose.material.icons.Icons.Default.QrCodeScanner,
        color = TileColor.WARNING,
    ),
    PRODUCTS(
        key = "products",
        title = "Товары",
        subtitle = "Поиск и карточки деталей",
        icon = androidx.compose.material.icons.Icons.Default.Inventory2,
        color = TileColor.ACCENT,
    ),
    DEALS(
        key = "deals",
        title = "Сделки",
        subtitle = "Список и поиск сделок",
        icon = androidx.compose.material.icons.Icons.Default.ShoppingBag,
        color = TileColor.ACCENT,
    ),
    DONORS(
        key = "donors",
        title = "Доноры",
        subtitle = "Автомобили-доноры",
        icon = androidx.compose.material.icons.Icons.Default.DirectionsCar,
        color = TileColor.ACCENT,
    ),
    /**
     * SALES reuses the Forum icon of TEAM_CHAT, just as TASKS and INVENTORY share Checklist and
     * DONORS and MARKET share DirectionsCar, so an icon alone does not identify a tile.
     */
    SALES(
        key = "sales",
        title = "Продажи",
        subtitle = "Диалоги и звонки",
        icon = androidx.compose.material.icons.Icons.Default.Forum,
        color = TileColor.BRICK,
    ),
    LOGISTICS(
        key = "logistics",
        title = "Логистика",
        subtitle = "Заказы и доставка",
        icon = androidx.compose.material.icons.Icons.Default.LocalShipping,
        color = TileColor.BRICK,
    ),
    TEAM_CHAT(
        key = "teamChat",
        title = "Корпоративный чат",
        subtitle = "Общение команды",
        icon = androidx.compose.material.icons.Icons.Default.Forum,
        color = TileColor.ACCENT,
    ),
    TASKS(
        key = "tasks",
        title = "Задачи",
        subtitle = "Задачи команды",
        icon = androidx.compose.material.icons.Icons.Default.Checklist,
        color = TileColor.ACCENT,
    ),
    RECEIPTS(
        key = "receipts",
        title = "Поступления",
        subtitle = "Приёмка и оцифровка",
        icon = androidx.compose.material.icons.Icons.Default.MoveToInbox,
        color = TileColor.ACCENT,
    ),
    WRITEOFFS(
        key = "writeoffs",
        title = "Списания",
        subtitle = "Брак, утеря, утилизация",
        icon = androidx.compose.material.icons.Icons.Default.LocalFireDepartment,
        color = TileColor.DANGER,
    ),
    INVENTORY(
        key = "inventory",
        title = "Инвентаризация",
        subtitle = "Пересчёт со сканером",
        icon = androidx.compose.material.icons.Icons.Default.Checklist,
        color = TileColor.WARNING,
    ),
    RETURNS(
        key = "returns",
        title = "Возвраты",
        subtitle = "Возвраты от клиентов",
        icon = androidx.compose.material.icons.Icons.AutoMirrored.Filled.Undo,
        color = TileColor.WARNING,
    ),
    TRANSFERS(
        key = "transfers",
        title = "Перемещения",
        subtitle = "Между складами",
        icon = androidx.compose.material.icons.Icons.Default.SwapHoriz,
        color = TileColor.ACCENT,
    ),
    PAYMENTS(
        key = "payments",
        title = "Платежи",
        subtitle = "Кассовая книга",
        icon = androidx.compose.material.icons.Icons.Default.CurrencyRuble,
        color = TileColor.SUCCESS,
    ),
    ANALYTICS(
        key = "analytics",
        title = "Аналитика",
        subtitle = "Деньги, склад, доноры",
        icon = androidx.compose.material.icons.Icons.AutoMirrored.Filled.TrendingUp,
        color = TileColor.SUCCESS,
    ),
    /**
     * Kotlin needs the semicolon after the last constant because the enum body goes on to declare
     * a function.
     */
    MARKET(
        key = "market",
        title = "Маркет",
        subtitle = "Витрина и заказы",
        icon = androidx.compose.material.icons.Icons.Default.DirectionsCar,
        color = TileColor.BRICK,
    );

    /**
     * The when has no else, so it covers each constant explicitly, and adding a tile fails to
     * compile until it gets a rule here. Each check is exact string membership; with an empty set
     * only TEAM_CHAT and TASKS return true.
     */
    fun isAllowed(granted: Set<String>): Boolean = when (this) {
        // Scanner needs product.view alone, which is stricter than PRODUCTS: a set holding only
        // product.edit shows Products but hides Scanner.
        SCANNER -> "product.view" in granted
        PRODUCTS -> "product.view" in granted || "product.edit" in granted
        DEALS -> "deal.view" in granted || "deal.manage" in granted
        // Donors is also open to holders of doc.receipt who lack donor.view.
        DONORS -> "donor.view" in granted || "doc.receipt" in granted
        SALES -> "crm.sales" in granted || "crm.access" in granted
        LOGISTICS -> "crm.logistics" in granted || "crm.access" in granted
        TEAM_CHAT, TASKS -> true   // любой сотрудник команды
        // The three stock document tiles share one rule; only TRANSFERS below also accepts
        // doc.transfer, so a set of just doc.transfer shows Transfers but none of these three.
        RECEIPTS, WRITEOFFS, INVENTORY -> "doc.view" in granted
        // Returns uses exactly the Deals rule.
        RETURNS -> "deal.view" in granted || "deal.manage" in granted
        TRANSFERS -> "doc.view" in granted || "doc.transfer" in granted
        PAYMENTS -> "fin.payments_manage" in granted
        ANALYTICS -> "fin.sales_analytics" in granted
        MARKET -> "market.access" in granted
    }
}
