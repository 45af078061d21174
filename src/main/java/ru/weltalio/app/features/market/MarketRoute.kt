package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Private, so only code in this file can name these screens.
 */
private enum class MarketRoute { HOME, SHOWCASE, ORDERS, SUPPLIES, SALES, CUSTOMERS, ANALYTICS, PRODUCTS, SETTINGS, MESSAGES, PAYMENTS, LEVELS, CABINET, CONNECT }

/** Разделы хаба, чьи экраны есть в сборке: подпись и пояснение. */
private val hubSections = listOf(
    Triple(MarketRoute.SHOWCASE, "Витрина", "Комплекты и товары продавцов"),
    Triple(MarketRoute.ORDERS, "Сделки", "Мои заказы и продажи"),
    Triple(MarketRoute.MESSAGES, "Сообщения", "Чаты по заказам"),
    Triple(MarketRoute.CABINET, "Кабинет", "Профиль, реквизиты, доступ"),
    Triple(MarketRoute.CONNECT, "Подключиться", "Демо-компания и заявка"),
    Triple(MarketRoute.SUPPLIES, "Поставки", "Комплекты, их фото и файлы"),
    Triple(MarketRoute.CUSTOMERS, "Покупатели", "Карточки и расчёты"),
    Triple(MarketRoute.SALES, "Продажи", "Проданные комплекты"),
    Triple(MarketRoute.ANALYTICS, "Аналитика", "Итоги по поставкам"),
    Triple(MarketRoute.PRODUCTS, "Мои товары", "Товары и услуги"),
    Triple(MarketRoute.PAYMENTS, "Платежи", "Оплаты комплектов и долги"),
    Triple(MarketRoute.LEVELS, "Уровни доступа", "Кто видит комплекты и товары"),
    Triple(MarketRoute.SETTINGS, "Настройки", "Курсы валют"),
)

/** Хаб маркета: разделы и счётчик непрочитанных сообщений. */
@Composable
fun MarketHomeScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    var routeName by rememberSaveable { mutableStateOf(MarketRoute.HOME.name) }
    val route = MarketRoute.valueOf(routeName)
    var unread by rememberSaveable { mutableIntStateOf(0) }
    // Перечитывается при каждом возврате в хаб, чтобы прочитанные чаты гасили счётчик.
    LaunchedEffect(route) {
        if (route == MarketRoute.HOME) {
            runCatching { MarketParityApi.unreadMessages(container.apiClient) }.onSuccess { unread = it.total }
        }
    }
    val back = { routeName = MarketRoute.HOME.name }
    PushPop(
        target = route.takeIf { it != MarketRoute.HOME },
        pushed = { r ->
            when (r) {
                MarketRoute.SHOWCASE -> MarketShowcaseScreen(container, back)
                MarketRoute.ORDERS -> MarketOrdersScreen(container, back)
                MarketRoute.MESSAGES -> MarketMessagesScreen(container, back)
                MarketRoute.CABINET -> MarketCabinetScreen(container, back, onExit = { container.authStore.logout() })
                MarketRoute.CONNECT -> MarketConnectScreen(container, back)
                MarketRoute.SUPPLIES -> MarketSuppliesScreen(container, back)
                MarketRoute.CUSTOMERS -> MarketCustomersScreen(container, back)
                MarketRoute.SALES -> MarketSalesScreen(container, back)
                MarketRoute.ANALYTICS -> MarketAnalyticsScreen(container, back)
                MarketRoute.PRODUCTS -> MarketProductsScreen(container, back)
                MarketRoute.PAYMENTS -> MarketPaymentsScreen(container, back)
                MarketRoute.LEVELS -> MarketLevelsScreen(container, back)
                MarketRoute.SETTINGS -> MarketSettingsScreen(container, back)
                else -> {}
            }
        },
        onPop = back,
    ) {
        Column(Modifier.fillMaxSize().background(palette.background)) {
            MarketHeader("Маркет", onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                hubSections.forEach { (section, title, subtitle) ->
                    Row(
                        Modifier.fillMaxWidth().glassCard().clickable { routeName = section.name }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(subtitle, color = palette.inkSoft, fontSize = 12.sp)
                        }
                        if (section == MarketRoute.MESSAGES && unread > 0) StatusBadge("$unread", palette.brick)
                        ChevronIcon()
                    }
                }
            }
        }
    }
}
