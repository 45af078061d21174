/*
 * Tests support. The ticket list is filtered by status and unread answers, searched, paged,
 * refreshed by pulling and updated by polling. The conversation pages older messages, marks itself
 * read, and opens and saves attachments; a ticket is resolved and reopened. Replies and new
 * tickets carry picked files, checked against count, type and size limits, and a missing ticket
 * shows an error that can be retried. `ticket` seeds tickets and answers straight into
 * `server.store.support` under its lock. `picked` writes files to the cache, and `answerPicker`
 * hands them back as the result of the picker the app started. Checks read the server's tickets
 * and messages and the files the app cached.
 */
package ru.weltalio.app.support

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.support.SupportAccess
import ru.weltalio.app.features.support.SupportScreen
import ru.weltalio.standin.SupportAttachment
import ru.weltalio.standin.SupportTicket

class SupportTest : AppTest() {
    /**
     * The slug of the company the user is signed in to; !! requires a signed-in session, so call
     * it only after sign-in.
     */
    private val company: String get() = container.tenantStore.companySlug.value!!

    /** A ticket of the owner with its first message, and an operator answer when [answer] is set. */
    private fun ticket(title: String, status: String = "new", answer: String? = null): SupportTicket =
        synchronized(server.store) {
            val support = server.store.support
            // User 1 opens a `question` ticket and its status is set afterwards. The first message
            // comes from the company side with the body «Вопрос: title», which later steps look
            // for on screen.
            support.open(company, 1, title, "question").also {
                it.status = status
                support.post(it, "company", "Анна Смирнова", "Вопрос: $title")
                // An operator reply gives the ticket an unread answer for the owner.
                if (answer != null) support.reply(it.id, answer)
            }
        }

    private fun waitForGone(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls the server's state under the store lock for up to 10 s. Unlike the shared waitFor,
        // it does not run the main looper.
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }
    }

    /** A file as the system picker would hand it over. */
    private fun picked(name: String, size: Int = 1500): File =
        File(compose.activity.cacheDir, "picked/$name").apply {
            // The `picked` folder under the cache is created on first use.
            parentFile!!.mkdirs()
            // Fills the file with exactly `size` bytes in a repeating pattern, so it is never
            // empty.
            writeBytes(ByteArray(size) { (it % 251).toByte() })
        }

    /** Answers the system picker that the app has just started with [files]. */
    private fun answerPicker(vararg files: File) {
        // Idles first so that the picker launch started by the tap is recorded.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The activity the app started for a result, which is the picker.
        val request = shadow.nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        // The first uri starts the ClipData and the rest are added as items, the form a
        // multi-select picker returns.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The result is delivered on the UI thread against the recorded request intent, so it
        // reaches the launcher that started the picker.
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
        compose.waitForIdle()
    }

    private fun openSupport() {
        signInAndWait()
        openFromProfile()
    }

    /** The Profile tab's «Поддержка» row, shown once the workday card above it has loaded. */
    private fun openFromProfile() {
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Отметок сегодня нет")
        waitForText("Поддержка")
        compose.onNodeWithText("Поддержка").performScrollTo().performClick()
    }

    @Test
    fun listFiltersSearchesPagesAndOpensATicket() {
        signInAndWait()
        // 30 resolved tickets plus two open ones make 32. Pages hold 30 tickets, so page one shows
        // 1–30 and page two 31–32.
        repeat(30) { ticket("Старое обращение ${it + 1}", status = "resolved") }
        ticket("Не печатается чек", answer = "Проверьте принтер")
        ticket("Вопрос по оплате")
        openFromProfile()
        waitForText("Вопрос по оплате")
        waitForText("Все · 32")
        waitForText("1–30 из 32")
        compose.onNodeWithText("Дальше").performClick()
        waitForText("31–32 из 32")
        // The oldest ticket sits on the last page, so the list runs newest first.
        waitForText("Старое обращение 1")

        // «Готово» shows only the 30 resolved tickets, so the open «Вопрос по оплате» is absent.
        compose.onNodeWithText("Готово · 30").performClick()
        waitForText("Старое обращение 30")
        compose.onAllNodesWithText("Вопрос по оплате").assertCountEquals(0)
        compose.onNodeWithText("Все · 32").performClick()

        // Only the ticket with an operator answer is unread. The second click turns the filter off
        // again.
        compose.onNodeWithText("Только непрочитанные · 1").performClick()
        waitForGone("Вопрос по оплате")
        waitForText("Не печатается чек")
        compose.onNodeWithText("Только непрочитанные · 1").performClick()

        // «оплат» matches titles that contain it.
        compose.onNode(hasSetTextAction()).performTextInput("оплат")
        waitForGone("Не печатается чек")
        waitForText("Вопрос по оплате")

        // Pulling the list down reloads it at once; a ticket opened elsewhere also comes with the
        // next poll.
        ticket("Оплата по счёту")
        // Swiping down on the scrollable list pulls to refresh, and the new ticket must show
        // within 5 s.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performTouchInput { swipeDown() }
        waitForText("Оплата по счёту", timeoutMs = 5_000)
        ticket("Оплата картой не проходит")
        // This ticket comes with no gesture, from the next automatic reload, which is allowed up
        // to 15 s.
        waitForText("Оплата картой не проходит", timeoutMs = 15_000)

        compose.onNodeWithText("Вопрос по оплате").performClick()
        waitForText("Вопрос: Вопрос по оплате")
    }

    @Test
    fun conversationPagesMarksReadShowsAttachmentsAndClosesAndReopens() {
        signInAndWait()
        val shot = byteArrayOf(1, 2, 3, 4)
        val act = "Акт сверки".toByteArray()
        val t = ticket("Не приходят уведомления")
        // `last` is the reply with two attachments. It is the newest of 26 messages: the opening
        // one, 24 numbered replies and this one.
        val last = synchronized(server.store) {
            val support = server.store.support
            t.status = "in_progress"
            t.taskText = "Проверим настройки push"
            t.assignedName = "Игорь Поддержкин"
            (1..24).forEach { support.reply(t.id, "Сообщение $it") }
            support.reply(t.id, "Вот что видим", files = listOf(
                SupportAttachment(support.nextId(), "скрин.png", "image/png", shot),
                SupportAttachment(support.nextId(), "акт.pdf", "application/pdf", act),
            ))
        }
        // The Profile row's badge: tickets with unread answers.
        assertEquals(1, runBlocking { SupportAccess.check(container) })
        openFromProfile()
        waitForText("Не приходят уведомления")
        compose.onNodeWithText("Не приходят уведомления").performClick()
        waitForText("Вот что видим")
        // Opening the conversation stores user 1's read mark for this ticket at the newest
        // message.
        waitFor { server.store.support.lastRead[1 to t.id] == last.id }
        // With the read mark set, no ticket counts as having unread answers.
        assertEquals(0, runBlocking { SupportAccess.check(container) })
        compose.waitForIdle()
        // The thread list supports scrolling to a key; keys used here include task, head, older
        // and m followed by a message id.
        val thread = compose.onNode(hasScrollToKeyAction())
        thread.performScrollToKey("task")
        waitForText("Проверим настройки push")
        thread.performScrollToKey("head")
        waitForText("Ответственный: Игорь Поддержкин")

        // The first page holds the newest 20 messages; the rest come with «Предыдущие сообщения».
        val first = synchronized(server.store) { server.store.support.thread(t).first() }
        thread.performScrollToKey("older")
        compose.onNodeWithText("Предыдущие сообщения").performClick()
        // Scrolling to the key fails until the older page has arrived; runCatching turns each
        // failure into another try.
        compose.waitUntil(10_000) { runCatching { thread.performScrollToKey("m${first.id}") }.isSuccess }
        waitForText("Вопрос: Не приходят уведомления")

        thread.performScrollToKey("m${last.id}")
        // Opens the image in a viewer, which is closed again once its close button shows.
        compose.onNodeWithText("Открыть").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Закрыть")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // The image was cached under support/<attachment id>/<name> with the seeded bytes.
        assertArrayEquals(shot, File(compose.activity.cacheDir, "support/${last.attachments[0].id}/скрин.png").readBytes())

        // The second «Сохранить…» belongs to the PDF.
        compose.onAllNodesWithText("Сохранить…")[1].performClick()
        var chooser: Intent? = null
        // Polls for the started activity and keeps it for the checks below.
        compose.waitUntil(10_000) { shadowOf(compose.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("ru.weltalio.app.files", view.data!!.authority)
        // The content path follows the cache path, support/<id>/<name>.
        assertEquals("/support/${last.attachments[1].id}/акт.pdf", view.data!!.path)
        assertArrayEquals(act, File(compose.activity.cacheDir, "support/${last.attachments[1].id}/акт.pdf").readBytes())

        thread.performScrollToKey("head")
        compose.onNodeWithText("Отметить готовым").performClick()
        // Resolving reaches the server, and the reopen button takes the place of the resolve
        // button.
        waitFor { t.status == "resolved" }
        waitForText("Открыть снова")
        compose.onNodeWithText("Открыть снова").performClick()
        // Reopening sets the status back to new, and the message input returns.
        waitFor { t.status == "new" }
        waitForText("Сообщение…")
    }

    @Test
    fun replyCarriesTextAndUpToFiveCheckedFiles() {
        signInAndWait()
        val t = ticket("Ошибка в накладной")
        openFromProfile()
        waitForText("Ошибка в накладной")
        compose.onNodeWithText("Ошибка в накладной").performClick()
        waitForText("Сообщение…")

        // Opens the attachments menu, picks an item and then answers the picker with the given
        // files.
        fun attach(item: String, vararg files: File) {
            compose.onNodeWithContentDescription("Вложения").performClick()
            waitForText(item)
            compose.onNodeWithText(item).performClick()
            answerPicker(*files)
        }
        // Six files are over the limit of five, and the count message is shown.
        attach("Прикрепить файлы", *Array(6) { picked("лист$it.pdf") })
        waitForText("Можно прикрепить до 5 файлов.")
        // An .exe is refused because of its type.
        attach("Прикрепить файлы", picked("setup.exe"))
        waitForText("Поддерживаются JPG, PNG, WEBP, PDF и TXT.")
        // 5 × 1024 × 1024 + 1 = 5242881 bytes, one byte over 5 MB, so the file is refused for its
        // size.
        attach("Прикрепить файлы", picked("большой.pdf", 5 * 1024 * 1024 + 1))
        waitForText("Каждый файл должен быть не больше 5 МБ и не пустым.")
        val pdf = picked("накладная.pdf")
        attach("Прикрепить файлы", pdf)
        // 1500 bytes show as 2 КБ, so sizes are rounded up to whole kilobytes; 3000 bytes below
        // show as 3 КБ.
        waitForText("накладная.pdf · 2 КБ")
        val photo = picked("склад.jpg", 3000)
        attach("Фото", photo)
        waitForText("склад.jpg · 3 КБ")

        compose.onNodeWithContentDescription("Сообщение").performTextInput("Прикладываю накладную и фото")
        // The test harness resumes the app's coroutines on the thread that ends a request, where the
        // footer's focus release must not touch views: the screen lets go of focus here first.
        compose.runOnUiThread { compose.activity.currentFocus?.isFocusable = false }
        compose.onNodeWithContentDescription("Отправить сообщение").performClick()
        // The thread grows from the opening message to two messages.
        waitFor { server.store.support.thread(t).size == 2 }
        val sent = synchronized(server.store) { server.store.support.thread(t).last() }
        assertEquals("Прикладываю накладную и фото", sent.body)
        assertEquals(listOf("накладная.pdf", "склад.jpg"), sent.attachments.map { it.name })
        assertEquals("application/pdf", sent.attachments[0].contentType)
        // The photo's bytes arrive unchanged on the server.
        assertArrayEquals(photo.readBytes(), sent.attachments[1].bytes)
        waitForText("Прикладываю накладную и фото")
        // After sending, the attached-file line is cleared from the footer.
        waitForGone("накладная.pdf · 2 КБ")
    }

    @Test
    fun newTicketIsSentWithItsFilesAndOpens() {
        signInAndWait()
        // Mounts the support screen directly, with no tickets yet.
        enter { SupportScreen(container, onBack = {}) }
        waitForText("Обращений пока нет")
        compose.onNodeWithText("Новое обращение").performClick()
        waitForText("Отправить обращение")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Не печатается этикетка")
        // «Ошибка» picks the category that the server stores as `problem`.
        compose.onNodeWithText("Ошибка").performClick()
        val shot = picked("этикетка.png", 2048)
        compose.onNodeWithText("Прикрепить файлы").performClick()
        answerPicker(shot)
        waitForText("этикетка.png · 2 КБ")
        compose.onNodeWithText("Отправить обращение").performClick()

        // Sending opens the new ticket, numbered №1.
        waitForText("№1")
        waitForText("Отметить готовым")
        val created = synchronized(server.store) { server.store.support.tickets.single() }
        assertEquals("Не печатается этикетка", created.title)
        assertEquals("problem", created.category)
        val first = synchronized(server.store) { server.store.support.thread(created).single() }
        // No text was typed, so the first message has an empty body and carries the file.
        assertEquals("", first.body)
        assertArrayEquals(shot.readBytes(), first.attachments.single().bytes)
    }

    @Test
    fun unavailableTicketShowsItsErrorAndRetries() {
        signInAndWait()
        val t = ticket("Сверка остатков")
        openFromProfile()
        waitForText("Сверка остатков")
        // The ticket is removed after the list has shown it, so opening it returns a not-found
        // error.
        synchronized(server.store) { server.store.support.tickets.remove(t) }
        compose.onNodeWithText("Сверка остатков").performClick()
        waitForText("Обращение не найдено.")
        // Once the ticket is put back, «Повторить» loads it with its first message.
        synchronized(server.store) { server.store.support.tickets.add(t) }
        compose.onNodeWithText("Повторить").performClick()
        waitForText("Вопрос: Сверка остатков", timeoutMs = 3_000)
    }
}
