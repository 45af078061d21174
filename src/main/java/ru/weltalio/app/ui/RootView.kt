/*
 * Picks the whole screen from the auth store's flows, checked in a fixed order: login when not
 * authenticated, the account screen while a password change is pending, the market hub for
 * market-only users, else the tab bar. Once past the password gate it starts the chat watch
 * service, refreshes permissions and reports foreground state on ON_START and ON_STOP. MainTabView
 * builds its tabs from granted permissions, remembers the choice by name and hands a refresh
 * counter to TabContent, which reacts when the open tab is tapped again.
 */
package ru.weltalio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ChatWatchService
import ru.weltalio.app.features.dashboard.DashboardTab
import ru.weltalio.app.features.deals.DealsSection
import ru.weltalio.app.features.login.LoginScreen
import ru.weltalio.app.features.profile.AccountScreen
import ru.weltalio.app.features.profile.LogoutConfirmDialog
import ru.weltalio.app.features.profile.ProfileTab
import ru.weltalio.app.features.market.MarketHomeScreen
import ru.weltalio.app.features.products.ProductsSection
import ru.weltalio.app.features.team.TeamScreen
import ru.weltalio.app.ui.theme.Theme

/**
 * Корень интерфейса: без входа — экран входа, после входа — вкладки, разрешённые правами.
 */
@Composable
fun RootView(container: AppContainer) {
    // Each early return below leaves later effects out of the composition, so when a gate closes,
    // say on logout, the effects started further down are disposed.
    val authed by container.authStore.isAuthenticated.collectAsState()
    if (!authed) {
        LoginScreen(container)
        return
    }
    // Вход с обязательной сменой пароля: пока пароль не сменён, доступна только она
    // («Назад» — выход); после смены права подгружаются ниже.
    val mustChangePassword by container.authStore.mustChangePassword.collectAsState()
    if (mustChangePassword) {
        // Back here calls logout rather than navigating, as nothing in RootView lies behind this
        // screen.
        AccountScreen(container, onBack = { container.authStore.logout(container.apiClient) })
        return
    }
    val context = LocalContext.current
    // Keyed on Unit, so it runs each time this branch enters the composition, such as right after
    // the password is changed, not on every recomposition; the service starts before permissions
    // are refreshed.
    LaunchedEffect(Unit) {
        ChatWatchService.start(context.applicationContext)
        container.authStore.refreshPermissions(container.apiClient)
    }
    // Пока приложение на экране, фоновый сторож чата не опрашивает сервер.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> ChatWatchService.setAppInForeground(true)
                Lifecycle.Event.ON_STOP -> ChatWatchService.setAppInForeground(false)
                else -> Unit
            }
        }
        // Adding an observer to a lifecycle that is already started replays ON_START, so the
        // foreground flag is set to true at once.
        owner.lifecycle.addObserver(observer)
        RootViewLifecycleDisposable(owner, observer)
    }
    // Покупатель маркета без компании-работодателя видит хаб маркета вместо вкладок сотрудника.
    val marketOnly by container.authStore.marketOnly.collectAsState()
    // Checked after the effects above, so market-only users also run the chat service and the
    // foreground observer.
    if (marketOnly) {
        // Назад с хаба — выход из аккаунта, через то же подтверждение, что «Выйти» в профиле.
        var confirmLogout by rememberSaveable { mutableStateOf(false) }
        MarketHomeScreen(container, onBack = { confirmLogout = true })
        if (confirmLogout) LogoutConfirmDialog(container) { confirmLogout = false }
        return
    }
    MainTabView(container)
}

@Composable
private fun MainTabView(container: AppContainer) {
    val p = Theme.palette
    val granted by container.authStore.granted.collectAsState()
    // Recomputed on each recomposition, in Tab declaration order; at least one tab must be
    // allowed, since first() throws on an empty list.
    val tabs = Tab.entries.filter { it.isAllowed(granted) }
    // Stored by name. Example: with DEALS open, losing its permission shows tabs.first() while
    // selectedName stays DEALS, so DEALS comes back if the permission returns.
    var selectedName by rememberSaveable { mutableStateOf(tabs.first().name) }
    // Вкладка, ставшая недоступной после обновления прав, сменяется первой разрешённой.
    val selected = tabs.firstOrNull { it.name == selectedName } ?: tabs.first()
    // Повторный выбор открытой вкладки обновляет её содержимое.
    var refreshKey by rememberSaveable { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    // Runs on first composition and each time the shown tab changes.
    LaunchedEffect(selected) { clearFocusEffect(focusManager) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            TabContent(container, selected, refreshKey)
        }
        HorizontalDivider(color = p.border)
        Row(
            Modifier
                .fillMaxWidth()
                .background(p.surface)
                .pointerInput(Unit, MainTabViewEmptyPointerHandler)
                .navigationBarsPadding(),
        ) {
            tabs.forEach { tab ->
                val active = tab == selected
                Box(
                    Modifier
                        .weight(1f)
                        .clickable {
                            // Tapping the open tab raises refreshKey, e.g. 0 to 1, instead of
                            // reselecting it.
                            if (active) refreshKey++ else selectedName = tab.name
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tab.title,
                        color = if (active) p.accent else p.inkSoft,
                        fontSize = 12.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** Экран вкладки. */
@Composable
private fun TabContent(container: AppContainer, tab: Tab, refreshKey: Int) {
    when (tab) {
        Tab.PROFILE -> ProfileTab(container, Modifier.fillMaxSize())
        // key(refreshKey) drops the section's remembered state and composes it anew each time the
        // counter changes; Warehouse gets the counter as a parameter, and the other tabs ignore
        // it.
        Tab.PRODUCTS -> key(refreshKey) { ProductsSection(container, onOpen = {}, onBack = {}) }
        Tab.DEALS -> DealsSection(container, onBack = {})
        // The scanner's manual input closes the sheet onto the home screen's own number field.
        Tab.WAREHOUSE -> DashboardTab(container, Modifier.fillMaxSize(), onLookup = {}, refreshKey = refreshKey)
        Tab.TEAM -> TeamScreen(container, "chat", onBack = null)
    }
}
