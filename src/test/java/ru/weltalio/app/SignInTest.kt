/*
 * Covers the login screen against the seeded accounts. It checks that the tab bar follows the
 * granted permissions, and that tenant memberships and permissions are filled in after sign-in. It
 * also covers the server's error text on a wrong password and a buyer's sign-up, ending with the
 * sign-out from the buyer hub. The last two tests end the session on the server, recreate the
 * activity and expect the app to return to login with its refresh token cleared.
 */
package ru.weltalio.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    @Test
    fun staffLoginShowsTheTabsItsPermissionsAllow() {
        signInAndWait()
        listOf("Команда", "Товары", "Склад", "Сделки", "Профиль").forEach { waitForText(it) }
        assertEquals("sever", container.tenantStore.companySlug.value)
        // The memberships are compared as an ordered list of slugs, so the order the app keeps
        // them in matters.
        assertEquals(listOf("sever", "yug"), container.tenantStore.memberships.value.map { it.slug })
        assertTrue(container.authStore.can("crm.sales"))
    }

    @Test
    fun storekeeperWithoutDealRightsGetsNoDealsTab() {
        signInAndWait(STOREKEEPER_PHONE, STOREKEEPER_PASSWORD)
        // The tab bar is waited for first, so the zero count below isn't true merely because
        // nothing has been drawn yet.
        waitForText("Товары")
        compose.onAllNodesWithText("Сделки").assertCountEquals(0)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signIn(password = "wrong-password")
        waitForText("Пользователь с таким телефоном и паролем не найден.")
        assertTrue(!container.authStore.isAuthenticated.value)
    }

    @Test
    fun marketBuyerSignUpSignsIn() {
        waitForText("Войти или зарегистрироваться как покупатель")
        compose.onNodeWithText("Войти или зарегистрироваться как покупатель").performClick()
        compose.onNodeWithText("Регистрация").performClick()
        // The text fields are taken by position: name, phone digits, e-mail and password, in the
        // order they are composed.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Иван Покупаев")
        fields[1].performTextInput("79110001122")
        fields[2].performTextInput("ivan@buyer.example")
        fields[3].performTextInput("Buyer-2024")
        // substring = true matches the consent line by its start, without its full text.
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        compose.onNodeWithText("Зарегистрироваться").performClick()
        waitForText("Витрина")
        assertTrue(container.authStore.marketOnly.value)
        // Only digits were typed, but the server stores the phone with a leading "+".
        assertEquals("+79110001122", server.store.userByPhone("+79110001122")?.phone)
        // A market-only buyer gets the hub, not the staff tab bar, so there is no Profile tab.
        compose.onAllNodesWithText("Профиль").assertCountEquals(0)
        // The hub's back signs the buyer out after the same question as the Profile's «Выйти».
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Выйти из аккаунта?")
        // Restricting the match to the dialog clicks the confirm button itself.
        compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Войти")
        assertTrue(!container.authStore.isAuthenticated.value)
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        // Short-lived access tokens: every request first exchanges the refresh token.
        server.tokens.accessTtlSeconds = 30
        signInAndWait()
        // Ends user 1's sessions, which makes the stored refresh token useless.
        server.tokens.endSessionsOf(1)
        // Recreating the activity makes the app ask the server again with its stored tokens.
        compose.activityRule.scenario.recreate()
        waitForText("Войти")
        assertTrue(!container.authStore.isAuthenticated.value)
        assertEquals(null, container.tokenStore.refreshToken)
    }

    @Test
    fun accountRemovedOnTheServerReturnsToLoginWhileItsAccessStillLooksValid() {
        signInAndWait()
        // Removed with its sessions, as the server removes an account: its access token, not yet
        // expired, is refused from then on, and so is the refresh token.
        synchronized(server.store) {
            // The user and its sessions are removed under one lock, so no request sees the one
            // change without the other.
            server.store.users.remove(1)
            server.tokens.endSessionsOf(1)
        }
        compose.activityRule.scenario.recreate()
        waitForText("Войти")
        assertTrue(!container.authStore.isAuthenticated.value)
        assertEquals(null, container.tokenStore.refreshToken)
    }
}
