package ru.weltalio.app.support

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.support.SupportScreen
import ru.weltalio.standin.SupportTicket

class SupportTest : AppTest() {
    private val company: String get() = container.tenantStore.companySlug.value!!

    /** A ticket of the owner with its first message, and an operator answer when [answer] is set. */
    private fun ticket(title: String, status: String = "new", answer: String? = null): SupportTicket =
        synchronized(server.store) {
            val support = server.store.support
            support.open(company, 1, title, "question").also {
                it.status = status
                support.post(it, "company", "Анна Смирнова", "Вопрос: $title")
                if (answer != null) support.reply(it.id, answer)
            }
        }

    private fun waitForGone(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    private fun openSupport() {
        signInAndWait()
        enter { SupportScreen(container, onBack = {}) }
    }

    @Test
    fun listFiltersSearchesPagesAndOpensATicket() {
        signInAndWait()
        repeat(30) { ticket("Старое обращение ${it + 1}", status = "resolved") }
        ticket("Не печатается чек", answer = "Проверьте принтер")
        ticket("Вопрос по оплате")
        enter { SupportScreen(container, onBack = {}) }
        waitForText("Вопрос по оплате")
        waitForText("Все · 32")
        waitForText("1–30 из 32")
        compose.onNodeWithText("Дальше").performClick()
        waitForText("31–32 из 32")
        waitForText("Старое обращение 1")

        compose.onNodeWithText("Готово · 30").performClick()
        waitForText("Старое обращение 30")
        compose.onAllNodesWithText("Вопрос по оплате").assertCountEquals(0)
        compose.onNodeWithText("Все · 32").performClick()

        compose.onNodeWithText("Только непрочитанные · 1").performClick()
        waitForGone("Вопрос по оплате")
        compose.onAllNodesWithText("Не печатается чек").assertCountEquals(1)
        compose.onNodeWithText("Только непрочитанные · 1").performClick()

        compose.onNode(hasSetTextAction()).performTextInput("оплат")
        waitForGone("Не печатается чек")
        compose.onAllNodesWithText("Вопрос по оплате").assertCountEquals(1)

        // A ticket opened elsewhere shows up with the next poll.
        ticket("Оплата картой не проходит")
        waitForText("Оплата картой не проходит", timeoutMs = 15_000)

        compose.onNodeWithText("Вопрос по оплате").performClick()
        waitForText("Вопрос: Вопрос по оплате")
    }
}
