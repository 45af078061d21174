/*
 * Drives the sales inbox of company "sever". It checks filter chips with counts, search, pinning
 * with rollback on failure, opening a messenger thread and the calls tab. It also answers a mail
 * thread from the mail tab and a mail dialog from the inbox. openSales signs in, shows SalesScreen
 * and waits for a seeded dialog. Every check against the server reads its store under the store's
 * lock, and a filter switch is confirmed by waiting until a dialog that should drop out is gone.
 * The failure test edits the store before tapping, so the next request finds the dialog missing.
 */
package ru.weltalio.app.crm

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.crm.SalesScreen
import ru.weltalio.standin.flag
import ru.weltalio.standin.int
import ru.weltalio.standin.text

class SalesInboxTest : AppTest() {
    private fun openSales() {
        signInAndWait()
        enter { SalesScreen(container) {} }
        waitForText("Игорь")
    }

    /**
     * Throws NoSuchElementException if no conversation has that id.
     */
    private fun conversation(id: Int) = synchronized(server.store) { server.store.crm.conversations.first { it.int("id") == id } }

    @Test
    fun inboxFiltersWithCountsSearchesPinsAndOpensAThread() {
        openSales()
        // The other company's dialog stays out; counts are computed from this company's three.
        compose.onAllNodesWithText("Чужой клиент").assertCountEquals(0)
        // Each chip shows how many of this company's three dialogs it matches.
        listOf("Все 3", "Новые 2", "Важные 1", "Ждут 1", "Мои 1").forEach { waitForText(it) }

        compose.onNodeWithText("Новые 2").performClick()
        // The new filter hides the dialog with Марина and keeps the mail dialog.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Марина").fetchSemanticsNodes().isEmpty() }
        waitForText("ООО Ромашка")
        compose.onNodeWithText("Мои 1").performClick()
        // Only one dialog is assigned to the signed-in user; the dialog with Игорь is not.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Игорь").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Все 3").performClick()
        waitForText("Игорь")
        // "VIN" matches only the dialog with Марина, so only its pin button remains and
        // onNodeWithContentDescription finds exactly one.
        compose.onNode(hasSetTextAction()).performTextInput("VIN")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Игорь").fetchSemanticsNodes().isEmpty() }
        waitForText("Марина")
        assertEquals(1, compose.onAllNodesWithText("Марина").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Закрепить").performClick()
        compose.waitUntil(5_000) { conversation(2).flag("pinned") }
        // The button's description changes once the pin is applied.
        compose.onNodeWithContentDescription("Открепить").assertExists()

        compose.onNodeWithText("Марина").performClick()
        waitForText("Есть, 4200 ₽")
        // Inside the thread there is no calls tab, so its absence shows the thread replaced the
        // inbox.
        compose.onAllNodesWithText("Звонки").assertCountEquals(0)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Звонки").performClick()
        waitForText("+79267778899")
    }

    @Test
    fun failedPinIsRolledBackWithTheServersMessage() {
        openSales()
        // The dialog is gone on the server by the time the pin is sent.
        synchronized(server.store) { server.store.crm.conversations.first { it.int("id") == 1 }["company"] = JsonPrimitive("yug") }
        // The first pin button belongs to dialog 1.
        compose.onAllNodesWithContentDescription("Закрепить").onFirst().performClick()
        waitForText("Диалог не найден.")
        // Only the pinned mail dialog shows «Открепить»: the failed one is back to unpinned.
        compose.onAllNodesWithContentDescription("Открепить").assertCountEquals(1)
        assertEquals(false, conversation(1).flag("pinned"))
    }

    @Test
    fun mailThreadIsReadAndAnsweredFromTheInbox() {
        openSales()
        compose.onNodeWithText("Почта").performClick()
        waitForText("Поставка дисков")
        compose.onNodeWithText("Счёт на колодки").performClick()
        waitForText("Добрый день! Выставьте, пожалуйста, счёт на колодки.")
        compose.onNode(hasSetTextAction()).performTextInput("Счёт во вложении.")
        compose.onNodeWithContentDescription("Отправить письмо").performClick()
        // Excluding nodes with a text action makes the match the sent letter in the thread, not
        // the text in the input field.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Счёт во вложении.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val letters = synchronized(server.store) { server.store.crm.mailMessages.getValue("romashka-1").toList() }
        // The thread now holds the incoming letter and the reply, in that order.
        assertEquals(listOf("in", "out"), letters.map { it.text("direction") })
        // The reply goes to the address the incoming letter came from.
        assertEquals("buh@romashka.example", letters.last().text("to_addr"))
        // Opening the thread marked the incoming letter read.
        assertEquals(false, letters.first().flag("unread"))
    }

    @Test
    fun aMailDialogIsReadAndAnsweredByMail() {
        openSales()
        // This dialog comes from mail, so its reply is stored with the mail thread "romashka-1".
        compose.onNodeWithText("ООО Ромашка").performClick()
        waitForText("Добрый день! Выставьте, пожалуйста, счёт на колодки.")
        compose.onNode(hasSetTextAction()).performTextInput("Счёт выставлен.")
        compose.onNodeWithContentDescription("Отправить письмо").performClick()
        compose.waitUntil(5_000) { synchronized(server.store) { server.store.crm.mailMessages.getValue("romashka-1").size == 2 } }
        assertEquals("Счёт выставлен.", synchronized(server.store) { server.store.crm.mailMessages.getValue("romashka-1").last().text("body") })
        // Nothing went to the messenger thread of the dialog.
        assertEquals(1, synchronized(server.store) { server.store.crm.messages.getValue(3).size })
    }
}
