/*
 * Walks the market hub's cabinet and connect sections and a buyer's sign-up and account deletion.
 * It checks what the in-process server stored in its market maps, read back as JSON primitives.
 * Staff tests sign in and mount MarketHomeScreen directly, then open a hub section by its title.
 * Buyer tests register from the sign-in screen and land in the buyer's hub.
 */
package ru.weltalio.app.market

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.market.MarketHomeScreen

class MarketCabinetTest : AppTest() {
    /**
     * Read without the store lock; tests read it only after the UI has shown the saved state.
     */
    private val market get() = server.store.market

    private fun openHubSection(title: String) {
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        compose.onNodeWithText(title).performClick()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    @Test
    fun cabinetEditsTheProfile() {
        openHubSection("Кабинет")
        waitForText("Авторазбор Север")
        // The first "Открыть" opens the public profile, the second the requisites, and the third
        // the access screen.
        compose.onAllNodesWithText("Открыть")[0].performClick()
        type("Публичное имя", "Север Маркет")
        type("Город", "Тверь")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitForText("Доступ")
        waitForText("Север Маркет")
        // The saved city is stored in the company's profile map under the "city" key.
        assertEquals("Тверь", market.profiles.getValue("sever")["city"]!!.jsonPrimitive.content)
    }

    @Test
    fun cabinetRequisitesAreCheckedThenSaved() {
        openHubSection("Кабинет")
        waitForText("Заполнены частично")
        compose.onAllNodesWithText("Открыть")[1].performClick()
        compose.onNodeWithText("ИП").performClick()
        type("ФИО", "Смирнова Анна Петровна")
        type("ИНН", "123")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // "123" fails the check that a sole trader's ИНН has 12 digits, so the form stays open
        // with the error.
        waitForText("ИНН ИП — 12 цифр")
        type("ИНН", "770123456789")
        // A 12-digit ИНН and a 15-digit ОГРНИП pass, and saving returns to the cabinet.
        type("ОГРНИП", "304770000000001")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitForText("Доступ")
        val legal = market.legal.getValue("sever")
        // Kind is stored as "ip" together with the ИНН and full name as typed.
        assertEquals(listOf("ip", "770123456789", "Смирнова Анна Петровна"), listOf("kind", "inn", "full_name").map { legal[it]!!.jsonPrimitive.content })
    }

    private fun signUpBuyer() {
        waitForText("Войти или зарегистрироваться как покупатель")
        compose.onNodeWithText("Войти или зарегистрироваться как покупатель").performClick()
        compose.onNodeWithText("Регистрация").performClick()
        // Fields are filled by position: name, phone, email and password; consent is ticked before
        // registering.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Иван Покупаев")
        fields[1].performTextInput("79110001122")
        fields[2].performTextInput("ivan@buyer.example")
        fields[3].performTextInput("Buyer-2024")
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        compose.onNodeWithText("Зарегистрироваться").performClick()
        // The buyer's hub shows the "Витрина" tab where staff would see their tabs.
        waitForText("Витрина")
    }

    @Test
    fun marketBuyerGetsTheHubInPlaceOfTheStaffTabs() {
        signUpBuyer()
        compose.onNodeWithText("Витрина").performClick()
        waitForText("Toyota Camry 2018, двигатель 2AR")
    }

    @Test
    @Config(qualifiers = DIALOG_QUALIFIERS)
    fun aBuyerDeletesTheAccountAndIsSignedOut() {
        signUpBuyer()
        compose.onNodeWithText("Кабинет").performClick()
        waitForText("Доступ")
        compose.onAllNodesWithText("Открыть")[2].performClick()
        waitForText("Удалить аккаунт")
        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        waitForText("Слово УДАЛИТЬ")
        // The access screen has a «Пароль» field of its own, above the dialog's.
        compose.onAllNodes(hasSetTextAction() and hasText("Пароль")).onLast().performTextInput("Buyer-2024")
        compose.onNode(hasSetTextAction() and hasText("Слово УДАЛИТЬ")).performTextInput("УДАЛИТЬ")
        compose.onNodeWithText("Удалить").performClick()
        waitForText("Войти")
        // Deletion removes the user, so looking up the phone returns null.
        assertEquals(null, server.store.userByPhone("79110001122"))
    }

    @Test
    fun connectStartsADemoCompanyAndOpensItsAddress() {
        openHubSection("Подключиться")
        compose.onNodeWithText("Открыть демо").performClick()
        // Robolectric records a started activity instead of launching it; the test waits until one
        // is recorded.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The opened address is the server's base URL plus /demo/demo-1/, and the server has
        // created company demo-1.
        assertEquals("${server.baseUrl}/demo/demo-1/", shadowOf(compose.activity).nextStartedActivity.dataString)
        assertEquals("Демо-компания 1", server.store.companies.getValue("demo-1").name)
    }

    @Test
    fun connectSendsFeedback() {
        openHubSection("Подключиться")
        type("Имя", "Пётр")
        type("Телефон", "+79990001122")
        compose.onNodeWithText("Отправить заявку").performScrollTo().performClick()
        waitForText("Заявка отправлена — с вами свяжутся.")
        // Exactly one feedback entry is stored, with the phone as typed.
        assertEquals("+79990001122", market.feedback.single()["phone"]!!.jsonPrimitive.content)
    }
}
