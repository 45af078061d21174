/*
 * Builds the Compose profile tab. It reads the user, company memberships, selected company slug
 * and theme from the container's stores, and it refreshes the membership list from the server once
 * each time the tab enters composition. Seven nested screens are stacked over the main scrolling
 * column, and each one opens through its own boolean flag. The notification and background-work
 * rows read system state when the tab is entered and read it again on every resume through a
 * lifecycle observer. Switching background notifications on or off starts or stops the chat watch
 * service. ProfileSection wraps the tab with a back-button header, and LogoutConfirmDialog clears
 * memberships before asking the auth store to log out.
 */
package ru.weltalio.app.features.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ChatNotifyPrefs
import ru.weltalio.app.core.ChatWatchService
import ru.weltalio.app.core.TeamChatWatcher
import ru.weltalio.app.core.UpdateChecker
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.store.CompanyMembershipInfo
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.app.features.dashboard.HomeTilesSettingsScreen
import ru.weltalio.app.features.dashboard.TodayCardSettingsScreen
import ru.weltalio.app.features.hr.AttendanceScreen
import ru.weltalio.app.features.hr.WorkdayCard
import ru.weltalio.app.features.support.SupportAccess
import ru.weltalio.app.features.support.SupportScreen
import ru.weltalio.app.features.sessions.SessionsScreen
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Таб «Профиль»: шапка, компании, настройки, уведомления, правовое и версия.
 * Вложенные экраны (Аккаунт / Оформление / Сессии и др.) открываются через `PushPop`.
 */
@Composable
fun ProfileTab(container: AppContainer, modifier: Modifier) {
    // All four store values are collected as Compose state, so a change in the auth, tenant or
    // theme store recomposes the tab. The company value is the selected slug and may be null. In
    // that case it shows as a dash in the company group and as a placeholder label in the footer.
    val palette = Theme.palette
    val user by container.authStore.currentUser.collectAsState()
    val memberships by container.tenantStore.memberships.collectAsState()
    val company by container.tenantStore.companySlug.collectAsState()
    val theme by container.themeStore.current.collectAsState()

    // /auth/me/ при открытии экрана → обновляет список компаний (только активные членства).
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the request runs once each time the tab enters
        // composition, not on every recomposition. Any failure ends in the outer catch, which
        // swallows everything. That includes a network error, the decoding error below and
        // coroutine cancellation, and in every case the stored list stays as it was.
        try {
            val raw = container.apiClient.sendRaw(Endpoint("/auth/me/", requiresTenant = false))
            // A parse failure is rethrown as ApiError.Decoding, which wraps the original
            // exception. That error is then absorbed by the outer catch, like any other failure.
            val me: MeDTO = try {
                appJson.decodeFromString<MeDTO>(raw)
            } catch (e: Exception) {
                throw ApiError.Decoding(e)
            }
            // Only memberships with isActive set survive the filter. A null memberships field
            // counts as an empty list, and that empty list replaces whatever was stored, so the
            // company group falls back to the bare-slug row. Each DTO is narrowed positionally to
            // slug, name, code mode, role, market-buyer flag and phone sections.
            container.tenantStore.setMemberships(
                (me.memberships ?: emptyList()).filter { it.isActive }.map {
                    CompanyMembershipInfo(
                        it.companySlug, it.companyName, it.companyCodeMode, it.role,
                        it.companyIsMarketBuyer, it.companyPhoneSections,
                    )
                },
            )
        } catch (_: Throwable) { /* тихо — прежний список в tenantStore остаётся */ }
    }

    // Телефон в виде «+7 (XXX) XXX-XX-XX».
    val phoneFormatted = run {
        // Only the digits are kept before formatting. For example, "+7 912 345-67-89" becomes
        // "79123456789", which has 11 digits and starts with 7. It splits into 912, 345, 67 and 89
        // and is shown as "+7 (912) 345-67-89".
        val raw = (user?.phone ?: "").filter { it.isDigit() }
        // Any other shape is shown exactly as stored, including an 8-prefixed number or a 10-digit
        // one. A null or empty phone shows a dash instead.
        if (raw.length == 11 && raw.startsWith("7")) {
            val a = raw.substring(1, 4); val b = raw.substring(4, 7)
            val c = raw.substring(7, 9); val d = raw.substring(9, 11)
            "+7 ($a) $b-$c-$d"
        } else user?.phone.orEmpty().ifEmpty { "—" }
    }

    // Вложенные экраны таба, накладываются через `PushPop`.
    var openAccount by remember { mutableStateOf(false) }
    // Each nested screen has one flag, and setting it to true opens that screen. Both the screen's
    // onBack and the matching onPop set the flag back to false, so the open state lives in these
    // variables alone.
    var openHomeTiles by remember { mutableStateOf(false) }
    var openSessions by remember { mutableStateOf(false) }
    var openAttendance by remember { mutableStateOf(false) }
    var openThemeSettings by remember { mutableStateOf(false) }
    var openTodayCard by remember { mutableStateOf(false) }
    var openSupport by remember { mutableStateOf(false) }
    var supportUnread by remember { mutableStateOf<Int?>(null) }  // null=нет раздела; число=бейдж
    // Доступ к поддержке перепроверяется при смене компании/пользователя и после закрытия экрана.
    LaunchedEffect(company, memberships, user?.id, openSupport) {
        // While the support screen is open, the check is skipped. Closing the screen sets
        // openSupport to false, which re-keys the effect and fetches the count again, so the badge
        // is refreshed after every visit. A null result hides the whole Help group further down.
        if (!openSupport) { supportUnread = SupportAccess.check(container) }
    }
    // The seven PushPop wrappers nest, from outermost to innermost, as support, theme, today
    // cards, attendance, account, sessions and home tiles, and the main column is the innermost
    // content. Each wrapper receives Unit while its flag is true and null otherwise. Both its
    // pushed screen and its onPop clear only that one flag.
    PushPop(
        if (openSupport) Unit else null,
        pushed = { SupportScreen(container, onBack = { openSupport = false }) },
        onPop = { openSupport = false },
    ) {
        PushPop(
            if (openThemeSettings) Unit else null,
            pushed = { ThemeSettingsScreen(container, onBack = { openThemeSettings = false }) },
            onPop = { openThemeSettings = false },
        ) {
            PushPop(
                if (openTodayCard) Unit else null,
                pushed = { TodayCardSettingsScreen(container, onBack = { openTodayCard = false }) },
                onPop = { openTodayCard = false },
            ) {
                PushPop(
                    if (openAttendance) Unit else null,
                    pushed = { AttendanceScreen(container, onBack = { openAttendance = false }) },
                    onPop = { openAttendance = false },
                ) {
                    PushPop(
                        if (openAccount) Unit else null,
                        pushed = { AccountScreen(container, onBack = { openAccount = false }) },
                        onPop = { openAccount = false },
                    ) {
                        PushPop(
                            if (openSessions) Unit else null,
                            pushed = { SessionsScreen(container, onBack = { openSessions = false }) },
                            onPop = { openSessions = false },
                        ) {
                            PushPop(
                                if (openHomeTiles) Unit else null,
                                pushed = { HomeTilesSettingsScreen(container, onBack = { openHomeTiles = false }) },
                                onPop = { openHomeTiles = false },
                            ) {
                                // The caller's modifier is applied before the background, scroll
                                // and padding. The caller's size constraints therefore bound the
                                // scrolling area, and the 16dp side padding sits inside the
                                // scrolled content.
                                Column(
                                    modifier
                                        .background(palette.background)
                                        .verticalScroll(rememberScrollState())
                                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                                    verticalArrangement = Arrangement.spacedBy(18.dp),
                                ) {
                                    // Инициалы (до двух слов ФИО) и имя активной компании для шапки.
                                    val companyInitials = user?.fullName?.trim()?.split(" ")?.take(2)
                                        ?.joinToString("") { it.take(1).uppercase() } ?: ""
                                    // Initials take the first letter of at most two words of the
                                    // trimmed full name, uppercased, so "john smith jr" gives
                                    // "JS". A null or blank name gives an empty string, which the
                                    // header replaces with a dot. Repeated spaces produce empty
                                    // words that add no letter. The company name comes from the
                                    // membership whose slug matches the selected one. If none
                                    // matches, for example while the list is empty, the raw slug
                                    // is shown, and that slug can itself be null.
                                    val activeCompanyName = memberships.firstOrNull { it.slug == company }?.name ?: company

                                    // Шапка: инициалы + компания + имя + телефон · email.
                                    ProfileHeroHeader(
                                        initials = companyInitials.ifEmpty { "•" },
                                        companyName = activeCompanyName,
                                        fullName = user?.fullName ?: "Пользователь",
                                        phoneAndEmail = if (!user?.email.isNullOrEmpty()) "$phoneFormatted · ${user?.email}" else phoneFormatted,
                                    )

                                    // Карточка рабочего дня.
                                    WorkdayCard(container)

                                    // «Учёт прихода и ухода» — только с правом hr.manage или hr.attendance_watch.
                                    if (container.authStore.can("hr.manage") || container.authStore.can("hr.attendance_watch")) {
                                        // Either permission on its own is enough to show the Team
                                        // group. The row only opens the attendance screen, which
                                        // receives the whole container.
                                        ProfileGroup(title = "Команда") {
                                            ProfileRow(
                                                icon = Icons.Default.Schedule,
                                                title = "Учёт прихода и ухода",
                                                subtitle = "Смены сотрудников и история",
                                            ) { openAttendance = true }
                                        }
                                    }

                                    // Компании пользователя: тап по неактивной переключает на неё.
                                    ProfileGroup(title = if (memberships.size > 1) "Компании" else "Компания") {
                                        // The title uses the plural only for two or more
                                        // memberships, so zero or one membership gets the
                                        // singular. With an empty list, the single row shows the
                                        // selected slug, or a dash if it is null, and has no click
                                        // action.
                                        if (memberships.isEmpty()) {
                                            // Список пуст — показываем хотя бы активный slug.
                                            ProfileRow(
                                                icon = Icons.Default.Business,
                                                title = company ?: "—",
                                                showChevron = false,
                                            )
                                        } else {
                                            // Dividers go between rows only, never before the
                                            // first row. The subtitle joins the slug with the
                                            // readable role from roleLabel, so an unknown role
                                            // code appears as its raw code.
                                            memberships.forEachIndexed { index, info ->
                                                if (index > 0) ProfileDivider()
                                                // A row is active when its slug equals the selected
                                                // slug. That row is highlighted and its tap does
                                                // nothing, so tapping the current company never
                                                // clears the shared stats cache.
                                                val isActive = info.slug == company
                                                ProfileRow(
                                                    icon = Icons.Default.Business,
                                                    title = info.name,
                                                    subtitle = "${info.slug} · ${roleLabel(info.role)}",
                                                    showChevron = false,
                                                    active = isActive,
                                                    onClick = {
                                                        if (!isActive) {
                                                            // Кэш прежней компании сбрасываем до переключения,
                                                            // чтобы не показать её данные в новой.
                                                            SharedStatsStore.clear()
                                                            container.tenantStore.switchTo(info)
                                                        }
                                                    },
                                                )
                                            }
                                        }
                                    }

                                    // Each of the five settings rows only sets one flag, which
                                    // opens the matching nested screen through the PushPop stack
                                    // above.
                                    ProfileGroup(title = "Настройки") {
                                        ProfileRow(
                                            icon = Icons.Default.Key,
                                            title = "Аккаунт",
                                            subtitle = "Пароль и номер-логин",
                                            onClick = { openAccount = true },
                                        )
                                        ProfileDivider()
                                        // «Главный экран» — набор и порядок плиток.
                                        ProfileRow(
                                            icon = Icons.Default.GridView,
                                            title = "Главный экран",
                                            subtitle = "Разделы и их порядок",
                                            onClick = { openHomeTiles = true },
                                        )
                                        ProfileDivider()
                                        ProfileRow(
                                            icon = Icons.Default.WbSunny,
                                            title = "Карточки «Сегодня»",
                                            subtitle = "Цифры дня на Главной",
                                            onClick = { openTodayCard = true },
                                        )
                                        ProfileDivider()
                                        // Because theme is collected from themeStore, this value
                                        // badge follows the store's current theme whenever it
                                        // changes.
                                        ProfileRow(
                                            icon = Icons.Default.Palette,
                                            title = "Оформление",
                                            valueBadge = theme.label,
                                            onClick = { openThemeSettings = true },
                                        )
                                        ProfileDivider()
                                        ProfileRow(
                                            icon = Icons.Default.PhonelinkLock,
                                            title = "Входы и устройства",
                                            subtitle = "Где выполнен вход, завершение лишних",
                                            onClick = { openSessions = true },
                                        )
                                    }

                                    // Состояние разрешений и фонового режима: читаем при входе
                                    // и на каждом resume (после возврата из системных настроек).
                                    val context = LocalContext.current
                                    // The as? cast yields null when the service is absent or of
                                    // another type, so it never throws. The null case is handled
                                    // by the "== true" checks below.
                                    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                                    // Без PowerManager считаем, что исключения из оптимизации нет.
                                    val ignoringOpt = remember {
                                        // Each of the four values is remembered once per entry
                                        // into composition. After that, only the resume observer
                                        // below rewrites them, not recomposition. Without the
                                        // observer, a change made in system settings would not
                                        // show until the tab was rebuilt.
                                        mutableStateOf(pm?.isIgnoringBatteryOptimizations(context.packageName) == true)
                                    }
                                    val notifEnabled = remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
                                    // Системный тумблер канала сообщений чата.
                                    val channelBlocked = remember { mutableStateOf(TeamChatWatcher.channelBlocked(context)) }
                                    // bgEnabled mirrors the stored preference and also decides
                                    // whether the battery row is shown. Turning background
                                    // notifications off therefore removes that row at once.
                                    val bgEnabled = remember { mutableStateOf(ChatNotifyPrefs.backgroundEnabled(context)) }
                                    val owner = LocalLifecycleOwner.current
                                    // The effect is keyed on the lifecycle owner, so a new owner
                                    // gets a fresh observer and the old one is removed. When an
                                    // observer is added to a lifecycle that is already resumed, it
                                    // receives the events up to the current state, so ON_RESUME
                                    // also fires right after registration.
                                    DisposableEffect(owner) {
                                        val obs = LifecycleEventObserver { _, e ->
                                            if (e == Lifecycle.Event.ON_RESUME) {
                                                // This repeats the four initial reads so that
                                                // returning from system settings updates the rows
                                                // without any other trigger. A null PowerManager
                                                // again counts as not exempt.
                                                ignoringOpt.value = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
                                                notifEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
                                                channelBlocked.value = TeamChatWatcher.channelBlocked(context)
                                                bgEnabled.value = ChatNotifyPrefs.backgroundEnabled(context)
                                            }
                                        }
                                        owner.lifecycle.addObserver(obs)
                                        // Removing the observer on dispose stops it from writing
                                        // into states of a composition that has already left the
                                        // screen.
                                        onDispose { owner.lifecycle.removeObserver(obs) }
                                    }

                                    // Уведомления: статус системного разрешения, фоновые уведомления
                                    // о сообщениях и исключение из оптимизации батареи.
                                    ProfileGroup(title = "Уведомления") {
                                        // The two flags never hold together, because chanOff is
                                        // true only while app notifications are enabled. A
                                        // disabled app takes priority and gets the brick colour. A
                                        // blocked chat channel on its own gets the warning colour,
                                        // and otherwise the subtitle reads as allowed with the
                                        // default colour.
                                        val off = !notifEnabled.value
                                        val chanOff = notifEnabled.value && channelBlocked.value
                                        ProfileRow(
                                            icon = Icons.Default.Notifications,
                                            title = "Уведомления",
                                            subtitle = when {
                                                off -> "Телефон их не показывает — включите"
                                                chanOff -> "Сообщения чата выключены в настройках телефона"
                                                else -> "Разрешены"
                                            },
                                            valueColor = if (off) palette.brick else if (chanOff) palette.warning else null,
                                            onClick = {
                                                // Системные настройки уведомлений приложения.
                                                try {
                                                    // ACTION_APP_NOTIFICATION_SETTINGS with the package
                                                    // extra opens this app's notification page. Any
                                                    // failure to start it is ignored, such as when no
                                                    // activity handles the intent, and the tap then does
                                                    // nothing.
                                                    context.startActivity(
                                                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                                                    )
                                                } catch (_: Throwable) { }
                                            },
                                        )
                                        ProfileDivider()
                                        // The tap writes the preference first, then updates the
                                        // local state, then starts or stops the service. The next
                                        // resume reads the preference again, so the toggle stays
                                        // in step if something else changes it.
                                        ProfileRow(
                                            icon = Icons.Default.Notifications,
                                            title = "Уведомления о сообщениях в фоне",
                                            subtitle = if (bgEnabled.value)
                                                "Приходят и при закрытом приложении"
                                            else "Выключены — о сообщениях узнаете, открыв приложение",
                                            showChevron = false,
                                            toggle = bgEnabled.value,
                                            onClick = {
                                                val next = !bgEnabled.value
                                                ChatNotifyPrefs.setBackgroundEnabled(context, next)
                                                bgEnabled.value = next
                                                // Включение запускает фоновый сервис; выключение останавливает его
                                                // и очищает наблюдатель чата.
                                                if (next) ChatWatchService.start(context.applicationContext)
                                                else {
                                                    // The application context, not the composition's
                                                    // context, is handed to the service and the watcher
                                                    // on both branches.
                                                    ChatWatchService.stop(context.applicationContext)
                                                    TeamChatWatcher.clear(context.applicationContext)
                                                }
                                            },
                                        )
                                        // Оптимизация батареи — только при включённых фоновых уведомлениях.
                                        // Тап → список исключений; если он недоступен — сведения о приложении.
                                        if (bgEnabled.value) {
                                            // This off is separate from and shadows the
                                            // notification off above. ignoringOpt is false both
                                            // when the app is not exempt and when PowerManager was
                                            // unavailable. Either case shows the warning colour,
                                            // the chevron and a tap action. Once the app is
                                            // exempt, onClick is null and the row has no action.
                                            val off = ignoringOpt.value == false
                                            ProfileDivider()
                                            ProfileRow(
                                                icon = Icons.Default.BatteryChargingFull,
                                                title = "Работа в фоне",
                                                subtitle = if (off)
                                                    "Сообщения могут опаздывать — выберите для Lumora «Без ограничений»"
                                                else
                                                    "Сообщения приходят и при закрытом приложении",
                                                valueColor = if (off) palette.warning else null,
                                                showChevron = off,
                                                onClick = if (off) ({
                                                    try {
                                                        // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS opens
                                                        // the system list of battery exemptions. If no
                                                        // activity accepts it, the fallback opens this app's
                                                        // details page through a "package:" URI, and a
                                                        // second failure is ignored.
                                                        context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                                    } catch (_: Throwable) {
                                                        try {
                                                            context.startActivity(
                                                                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                                    Uri.parse("package:${context.packageName}"))
                                                            )
                                                        } catch (_: Throwable) { }
                                                    }
                                                }) else null,
                                            )
                                        }
                                    }

                                    // Выход — через подтверждение.
                                    var showLogoutConfirm by remember { mutableStateOf(false) }

                                    // Модалка «Выйти?».
                                    if (showLogoutConfirm) LogoutConfirmDialog(container) { showLogoutConfirm = false }

                                    // Поддержка — только если раздел доступен; бейдж = непрочитанные.
                                    supportUnread?.let { unread ->
                                        ProfileGroup(title = "Помощь") {
                                            // The badge receives the count exactly as
                                            // SupportAccess.check returned it. A zero count still
                                            // gets here, because only a null result hides the
                                            // group.
                                            ProfileRow(
                                                icon = Icons.Default.SupportAgent,
                                                title = "Поддержка",
                                                subtitle = "Вопросы, ошибки, предложения",
                                                badge = unread,
                                                onClick = { openSupport = true },
                                            )
                                        }
                                    }

                                    // Правовое и выход — отдельная группа без заголовка.
                                    ProfileGroup(title = null) {
                                        // The tap opens the legal documents address with
                                        // ACTION_VIEW in whichever app handles it.
                                        ProfileRow(
                                            icon = Icons.Outlined.Description,
                                            title = "Правовые документы",
                                            subtitle = "Договор, обработка персональных данных",
                                            chevronVariant = true,
                                            onClick = {
                                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://lumora.example/legal"))
                                                context.startActivity(intent)
                                            },
                                        )

                                        ProfileDivider()
                                        // This row only raises showLogoutConfirm. The dialog
                                        // composed above does the actual logout, and its dismiss
                                        // callback lowers the flag again.
                                        ProfileRow(
                                            icon = Icons.AutoMirrored.Filled.Logout,
                                            title = "Выйти",
                                            tint = palette.brick,
                                            showChevron = false,
                                            onClick = { showLogoutConfirm = true },
                                        )
                                    }

                                    // Подвал: версия, отладочная строка прав и кнопка «Обновить права».
                                    val grantedCount = container.authStore.granted.collectAsState().value.size
                                    // granted and role are collected here, inside the column, so a
                                    // permission refresh updates the footer text without reopening
                                    // the tab.
                                    val roleValue = container.authStore.role.collectAsState().value
                                    var refreshing by remember { mutableStateOf(false) }
                                    // The scope is tied to this composition, so a refresh that is
                                    // still running when the tab leaves composition is cancelled
                                    // along with it.
                                    val scope = rememberCoroutineScope()
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(top = 4.dp),
                                        verticalArrangement = Arrangement.spacedBy(3.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // When no user is loaded, the ID part shows 0.
                                        Text(
                                            "Версия 2.0 (129) · ID ${user?.id ?: 0}",
                                            color = palette.inkSoft,
                                            fontSize = 11.sp,
                                            textAlign = TextAlign.Center,
                                        )
                                        // Новая версия из канала загрузок: тап открывает её адрес.
                                        var update by remember { mutableStateOf<UpdateChecker.Available?>(null) }
                                        // The update check runs once per entry into composition.
                                        // While it is pending, or if it returns null, no update
                                        // line appears. Tapping the line opens the returned URL
                                        // with ACTION_VIEW.
                                        LaunchedEffect(Unit) { update = UpdateChecker.check() }
                                        update?.let { u ->
                                            Text(
                                                "Доступна версия ${u.versionName} — скачать",
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(8.dp))
                                                    .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url))) }
                                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                                color = palette.accent,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                        }
                                        // Число выданных прав, роль и slug компании, уходящий в запросы.
                                        val roleSuffix = if (roleValue != null) " · роль $roleValue" else ""
                                        // For example, 12 granted permissions, role "full" and
                                        // slug "acme" read "Права: 12 · роль full · компания в
                                        // запросах: acme". A null role drops the middle part, and
                                        // a null slug prints the placeholder.
                                        Text(
                                            "Права: $grantedCount$roleSuffix · компания в запросах: ${company ?: "НЕ ЗАДАНА"}",
                                            color = palette.inkSoft,
                                            fontSize = 11.sp,
                                            textAlign = TextAlign.Center,
                                        )
                                        Text(
                                            if (refreshing) "Обновляю…" else "Обновить права",
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .clickable(enabled = !refreshing) {
                                                    // refreshing is set before the launch and disables
                                                    // the clickable, so repeated taps cannot start
                                                    // parallel refreshes. It is reset once
                                                    // refreshPermissions returns, and the label switches
                                                    // back to the button text.
                                                    refreshing = true
                                                    scope.launch {
                                                        refreshPermissions(container)
                                                        refreshing = false
                                                    }
                                                }
                                                .padding(horizontal = 10.dp, vertical = 4.dp),
                                            color = palette.accent,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the three known role codes to Russian labels for the company subtitle. Any other code is
 * returned unchanged.
 */
private fun roleLabel(code: String): String = when (code) {
    "full" -> "полные права"
    "limited" -> "ограниченные"
    "custom" -> "настраиваемые"
    else -> code
}

/** Полноэкранная обёртка таба: своя шапка с кнопкой «Назад» и заголовком «Профиль»
 *  + [ProfileTab] как тело. */
@Composable
fun ProfileSection(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Box overlays the back button and the title in one row. The 4dp horizontal and 6dp
        // vertical padding frame the whole header.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Заголовок центрируется по всей ширине; боковые отступы 48dp
            // оставляют место под кнопку «Назад».
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.accent)
            }
            Text(
                "Профиль",
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp),
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
            )
        }
        // The tab is the last child of a top-arranged Column, and it receives fillMaxSize. It
        // therefore takes the height left under the header and scrolls within it.
        ProfileTab(container, Modifier.fillMaxSize())
    }
}

/** Модалка «Выйти?»: выход из аккаунта после подтверждения (профиль и хаб покупателя маркета). */
@Composable
fun LogoutConfirmDialog(container: AppContainer, onDismiss: () -> Unit) {
    val palette = Theme.palette
    // Confirm first closes the dialog through onDismiss, then empties the membership list, then
    // calls logout with the api client. Cancel and a tap outside the dialog only call onDismiss,
    // so nothing is cleared.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                // Список компаний стираем, чтобы он не остался до следующего входа.
                container.tenantStore.setMemberships(emptyList())
                container.authStore.logout(container.apiClient)
            }) {
                Text("Выйти", color = palette.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Выйти из аккаунта?") },
        text = { Text("Для входа снова понадобятся номер и пароль.") },
        containerColor = palette.surface,
    )
}
