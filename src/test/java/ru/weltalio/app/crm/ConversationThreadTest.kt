/*
 * Drives the CRM conversation screen for conversation 1. It covers replying, taking and releasing
 * the dialog, pinning, refreshing, making a team task, sending photos and linking a product by its
 * article. Each action is made through the UI, and its result is read back from the server's store
 * under its lock. openThread signs in and shows the screen with enter, then waits for a seeded
 * message, so every test starts on a loaded thread. Photos go through a picker result that
 * Robolectric delivers by hand.
 */
package ru.weltalio.app.crm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.crm.ConversationThreadScreen
import ru.weltalio.app.products.product
import ru.weltalio.app.products.waitForPart
import ru.weltalio.standin.flag
import ru.weltalio.standin.int
import ru.weltalio.standin.text

class ConversationThreadTest : AppTest() {
    private fun openThread() {
        signInAndWait()
        enter { ConversationThreadScreen(container, 1, onBack = {}) }
        waitForText("Пришлите фото крепления")
    }

    /**
     * Looked up and read under the store's lock.
     */
    private fun conversation() = synchronized(server.store) { server.store.crm.conversations.first { it.int("id") == 1 } }
    /**
     * Copied with toList under the lock, so later server writes don't change the returned list.
     * getValue throws if conversation 1 has no message list.
     */
    private fun messages() = synchronized(server.store) { server.store.crm.messages.getValue(1).toList() }

    /** Answers the photo picker the thread opened with [uri], as the system picker would. */
    private fun pickPhoto(uri: Uri) {
        compose.onNodeWithContentDescription("Отправить фото").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker request and doesn't open it; receiveResult answers that
        // very request with RESULT_OK and the chosen Uri.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun threadRepliesTakesReleasesPinsRefreshesAndMakesATeamTask() {
        openThread()
        // Opening the thread has already marked it read on the server.
        assertEquals(false, conversation().flag("unread"))
        compose.onNode(hasSetTextAction()).performTextInput("Целая, фото пришлю")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The seed holds two messages, so the reply makes three.
        compose.waitUntil(5_000) { messages().size == 3 }
        waitForText("Анна Смирнова")
        assertEquals("out", messages().last().text("direction"))

        compose.onNodeWithText("Взять себе").performClick()
        waitForText("Ведёт: Анна Смирнова")
        assertEquals(1, conversation().int("assignee"))
        compose.onNodeWithText("Освободить").performClick()
        waitForText("Никто не ведёт")

        compose.onNodeWithContentDescription("Закрепить").performClick()
        compose.waitUntil(5_000) { conversation().flag("pinned") }
        compose.onNodeWithContentDescription("Обновить").performClick()
        // A refresh changes nothing visible, so only its request in the server log is checked.
        compose.waitUntil(5_000) { server.log.contains("POST /api/v1/crm/conversations/1/refresh/") }

        // The task title is built from the contact's name, and the task keeps a reference back to
        // conversation 1.
        compose.onNodeWithText("Задача команде").performClick()
        waitForText("Задача создана — раздел «Команда».")
        val task = synchronized(server.store) { server.store.team.tasks.single() }
        assertEquals("Диалог: Игорь", task.title)
        assertEquals(1, task.refConversation)
    }

    @Test
    fun photoIsSentAndAnUnreadableOneIsReported() {
        openThread()
        // Nothing is registered for this Uri in the content resolver, so reading it fails and no
        // message is sent: the count stays 2.
        val unreadable = Uri.parse("content://ru.weltalio.test.photos/404")
        pickPhoto(unreadable)
        waitForText("Не удалось прочитать фото")
        assertEquals(2, messages().size)

        val photo = Uri.parse("content://ru.weltalio.test.photos/7")
        // Registers three bytes for this Uri, so reading it now succeeds and the photo is
        // uploaded.
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        pickPhoto(photo)
        compose.waitUntil(5_000) { messages().size == 3 }
        // The attachment is stored under the conversation id 1 and the Uri's last segment 7.
        assertEquals("/media/crm/1/7", messages().last().text("attachment_url"))
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = DIALOG_QUALIFIERS)
    fun aProductIsLinkedByItsArticle() {
        val part = product("Фара") { producerNumber = "8K0941003" }
        openThread()
        compose.onNodeWithText("Привязать товар").performClick()
        waitForText("Артикул товара")
        // The dialog's field is the last text field; the message input comes earlier.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("8K0941003")
        compose.onNodeWithText("Привязать").performClick()
        compose.waitUntil(5_000) { conversation().int("product") == part.id }
        waitForPart("Товар ${part.number} Фара")
    }
}
