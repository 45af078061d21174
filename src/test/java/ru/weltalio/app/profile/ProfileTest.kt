/*
 * Tests the Profile tab: switching company, refreshing rights, logging out with confirmation,
 * offering a newer build, changing the password, requesting and withdrawing a phone change, a
 * forced password change, ending other logins, the theme, home tiles, «Сегодня» cards and
 * notification rows. Most tests sign in, open the tab with `openProfile` and click rows by their
 * text through `tap`. Results are then read from the container's stores, from shared preferences,
 * from `server.store` under its lock, or from the intents and service stops that Robolectric
 * records for the application.
 */
package ru.weltalio.app.profile

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.core.ChatNotifyPrefs
import ru.weltalio.app.core.ChatWatchService
import ru.weltalio.app.features.dashboard.TodayMetric
import ru.weltalio.app.features.dashboard.TodayPrefs
import ru.weltalio.app.ui.theme.AppThemeId
import ru.weltalio.app.ui.theme.ThemeStore

class ProfileTest : AppTest() {
    /**
     * The Robolectric application: it supplies the recorded started activities and stopped
     * services, and the preferences that fresh stores read from.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun openProfile() {
        compose.onNodeWithText("Профиль").performClick()
        // The owner's name marks the profile header as loaded.
        waitForText("Анна Смирнова")
        // The workday card has loaded, so the rows below stay where they are.
        waitForText("Отметок сегодня нет", timeoutMs = 20_000)
    }

    /**
     * Waits for the row, scrolls it into view and clicks it, then lets the UI settle so that the
     * next step sees the result.
     */
    private fun tap(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Polls app state rather than the screen, with a 10 s limit.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun switchingCompanyRebuildsTheAppWithThatCompanysRights() {
        signInAndWait()
        openProfile()
        // The row for the other company shows its slug and role. The test expects that role to
        // carry `deal.view` but not `hr.manage`.
        waitForText("yug · manager")
        tap("Авторазбор Юг")
        // The switch is awaited in two steps: first the tenant slug changes, then the rights
        // reported by the auth store change with it.
        waitUntil { container.tenantStore.companySlug.value == "yug" }
        waitUntil { container.authStore.can("deal.view") && !container.authStore.can("hr.manage") }
    }

    @Test
    fun refreshingRightsPicksUpTheServersGrants() {
        signInAndWait()
        openProfile()
        synchronized(server.store) {
            // User 1 is the owner who is signed in. Only the server's copy loses `hr.manage`, so
            // the app keeps the grant until rights are refreshed.
            val owner = server.store.users.getValue(1)
            // copy() builds a new membership without the grant, and it replaces the first one in
            // the list.
            owner.memberships[0] = owner.memberships[0].copy(granted = owner.memberships[0].granted - "hr.manage")
        }
        tap("Обновить права")
        waitUntil { !container.authStore.can("hr.manage") }
    }

    @Test
    fun logoutAsksFirstThenEndsTheSession() {
        signInAndWait()
        openProfile()
        tap("Выйти")
        waitForText("Выйти из аккаунта?")
        // Two nodes read «Выйти»: the profile row and the dialog button. Requiring a dialog
        // ancestor picks the confirm button.
        compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Войти")
        assertFalse(container.authStore.isAuthenticated.value)
        // The session list is polled because it is checked after the login screen appears; the
        // ended session must be gone from it.
        waitUntil { synchronized(server.store) { server.tokens.sessions.isEmpty() } }
    }

    @Test
    fun versionLineOffersANewerBuildFromTheDownloadsChannel() {
        synchronized(server.store) {
            // The server advertises build 2.1 with a download link, which turns the version line
            // into an offer to download it.
            server.store.profile.appVersion = buildJsonObject {
                put("versionCode", 130)
                put("versionName", "2.1")
                put("url", "https://downloads.example/weltalio-2.1.apk")
            }
        }
        signInAndWait()
        openProfile()
        tap("Доступна версия 2.1 — скачать")
        // The click opens the link through an ACTION_VIEW intent, which Robolectric records
        // instead of launching.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/weltalio-2.1.apk", intent.dataString)
    }

    @Test
    fun accountChangesThePasswordAndRequestsAndWithdrawsANewPhone() {
        signInAndWait()
        openProfile()
        tap("Аккаунт")
        waitForText("Сохранить пароль")
        // The three fields are, in order, the current password, the new password and its repeat.
        val fields = compose.onAllNodes(hasSetTextAction())
        // A wrong current password must be refused with the message checked next.
        fields[0].performTextInput("Wrong-2024")
        fields[1].performTextInput("Novyi-2025")
        fields[2].performTextInput("Novyi-2025")
        tap("Сохранить пароль")
        waitForText("Текущий пароль указан неверно.")
        // Only the first field is cleared and refilled; the other two keep the new password typed
        // earlier.
        fields[0].performTextClearance()
        fields[0].performTextInput(OWNER_PASSWORD)
        tap("Сохранить пароль")
        waitForText("Пароль изменён")
        // The server's record for user 1 now holds the new password.
        assertEquals("Novyi-2025", server.store.users.getValue(1).password)

        // The fourth field takes the new phone number and the fifth the password that confirms the
        // request.
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("+79009998877")
        compose.onAllNodes(hasSetTextAction())[4].performTextInput("Novyi-2025")
        tap("Отправить заявку")
        waitForText("Заявка на +79009998877 · На рассмотрении")
        tap("Отозвать заявку")
        waitForText("Заявка отозвана")
        // Withdrawing keeps the only request on the server and sets its status to cancelled.
        assertEquals("cancelled", synchronized(server.store) { server.store.profile.phoneChanges.single().status })
    }

    @Test
    fun forcedPasswordChangeHoldsTheUserUntilItSucceeds() {
        // User 4 signs in with a temporary password. The app stops at the change form instead of
        // the usual screens, so `signInAndWait` is not used.
        signIn("79004440044", "Vremya-2024")
        waitForText("Сохранить пароль")
        // While the change is pending, the tab bar's «Профиль» is not shown.
        compose.onAllNodesWithText("Профиль").assertCountEquals(0)
        val fields = compose.onAllNodes(hasSetTextAction())
        // The temporary password goes in as the current one, and the new password and its repeat
        // must match.
        fields[0].performTextInput("Vremya-2024")
        fields[1].performTextInput("Svoi-Parol-1")
        fields[2].performTextInput("Svoi-Parol-1")
        tap("Сохранить пароль")
        waitForText("Профиль")
        assertFalse(container.authStore.mustChangePassword.value)
        assertFalse(server.store.users.getValue(4).mustChangePassword)
        // After the change the user's rights load, including `product.view`.
        waitUntil { container.authStore.can("product.view") }
    }

    @Test
    fun loginsListEndsOneAndThenAllOthers() {
        signInAndWait()
        // Two more sessions are issued for the owner directly on the server. The second value of
        // each pair is kept and later used as a refresh token.
        val others = synchronized(server.store) { List(2) { server.tokens.issue(1).second } }
        openProfile()
        tap("Входы и устройства")
        // The count excludes the current login, leaving 2 others.
        waitForText("Завершить все входы, кроме этого (2)")
        waitUntil { compose.onAllNodesWithText("это устройство", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The first exact «Завершить» button ends one of the other logins, so the count drops from
        // 2 to 1.
        compose.onAllNodesWithText("Завершить")[0].performClick()
        waitForText("Завершить все входы, кроме этого (1)")
        tap("Завершить все входы, кроме этого (1)")
        // Substring matching: once no node contains «Завершить», neither the per-row buttons nor
        // the end-all button remain.
        waitUntil { compose.onAllNodesWithText("Завершить", substring = true).fetchSemanticsNodes().isEmpty() }
        // Refreshing with either ended token now gives null, while the app's own session stays
        // signed in.
        synchronized(server.store) { others.forEach { assertNull(server.tokens.refresh(it)) } }
        assertTrue(container.authStore.isAuthenticated.value)
    }

    @Test
    fun pickedThemeAppliesAtOnceAndIsKept() {
        signInAndWait()
        openProfile()
        waitForText("Тёплая бумага")
        tap("Оформление")
        tap("Бирюзовая")
        assertEquals(AppThemeId.TEAL, container.themeStore.current.value)
        // A new ThemeStore built from the same application also reads TEAL, so the choice was
        // written to storage.
        assertEquals(AppThemeId.TEAL, ThemeStore(app).current.value)
    }

    @Test
    fun homeTilesCanBeHiddenMovedAndReset() {
        signInAndWait()
        openProfile()
        tap("Главный экран")
        tap("Поступления")
        // The hidden tile is stored by its key `receipts`.
        waitUntil { "receipts" in container.homeTilesStore.hidden.value }
        // Moves the tile one place down. Any custom order makes the stored order non-empty.
        compose.onNodeWithContentDescription("Ниже: Поступления").performScrollTo().performClick()
        waitUntil { container.homeTilesStore.order.value.isNotEmpty() }
        tap("Вернуть как было")
        // Reset clears both the hidden set and the custom order.
        waitUntil { container.homeTilesStore.hidden.value.isEmpty() && container.homeTilesStore.order.value.isEmpty() }
    }

    @Test
    fun todayCardsCanBeAddedEditedDeletedAndReset() {
        signInAndWait()
        openProfile()
        tap("Карточки «Сегодня»")
        // Cards are checked in TodayPrefs' preferences under key `cards`, decoded into one list of
        // metrics per card.
        val prefs = TodayPrefs.prefs(app)
        compose.onNodeWithTag("today.card.add").performScrollTo().performClick()
        // Adding one card gives two, so the starting set holds one.
        waitUntil { TodayPrefs.decodeCards(prefs.getString("cards", "")!!).size == 2 }
        // `today.card.1` is the second card, the one just added, titled «Карточка 2».
        compose.onNodeWithTag("today.card.1").performScrollTo().performClick()
        waitForText("Карточка 2")
        tap("Мои открытые задачи")
        // After the metric is picked, the second card's list reads INVENTORIES then UNREAD.
        waitUntil { TodayPrefs.decodeCards(prefs.getString("cards", "")!!)[1] == listOf(TodayMetric.INVENTORIES, TodayMetric.UNREAD) }
        compose.onNodeWithTag("today.card.delete").performScrollTo().performClick()
        // Deleting asks for confirmation, and the «Удалить» inside the dialog is the one clicked.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { TodayPrefs.decodeCards(prefs.getString("cards", "")!!).size == 1 }
        tap("Вернуть по умолчанию")
        // Resetting to defaults stores an empty string under `cards`.
        waitUntil { prefs.getString("cards", "") == "" }
        tap("Показывать на Главной")
        // The switch writes `hidden` as true.
        waitUntil { prefs.getBoolean("hidden", false) }
    }

    @Test
    fun notificationRowsOpenSystemSettingsAndSwitchTheBackgroundWatch() {
        signInAndWait()
        openProfile()
        tap("Разрешены")
        // «Разрешены» opens the app's notification settings in the system.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Работа в фоне")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Уведомления о сообщениях в фоне")
        // Turning off background chat notifications clears the preference and stops
        // ChatWatchService.
        waitUntil { !ChatNotifyPrefs.backgroundEnabled(app) }
        assertEquals(ChatWatchService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // With background watching off, the «Работа в фоне» row is no longer shown.
        compose.onAllNodesWithText("Работа в фоне").assertCountEquals(0)
    }
}
