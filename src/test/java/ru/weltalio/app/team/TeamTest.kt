/*
 * Drives the team section through Compose UI tests on the in-process server inherited from
 * AppTest, then checks what the app wrote into `server.store.team`: preferences, messages and
 * tasks. Each test seeds the store first, then calls openTeam, so the first load after sign-in
 * already sees the seeded records. After that it acts through on-screen texts and content
 * descriptions. It then waits on the store with waitFor, or on
 * `ChatWatchService.lastKnownNotification`, before asserting. Reads and writes of the store happen
 * inside `synchronized(server.store)`, because the server handles the app's requests while the
 * test thread inspects the same lists and maps.
 */
package ru.weltalio.app.team

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.app.core.ChatWatchService
import ru.weltalio.standin.DealRecord
import ru.weltalio.standin.TeamTaskRecord

class TeamTest : AppTest() {
    /**
     * A getter, so each use reads `server.store.team` anew instead of keeping the object found
     * when the test instance was built.
     */
    private val team get() = server.store.team

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 10 s and throws on timeout. Every poll runs the condition while holding
        // the store's monitor, the same lock that seeding and the assertions here take.
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }
    }

    private fun openTeam() {
        signInAndWait()
        // «Команда» is the first tab, so it is open right after sign-in.
        waitForText("Общий")
        // Lets the screen settle after «Общий» appears, so later lookups and counts see the
        // finished list rather than a frame still loading.
        compose.waitForIdle()
    }

    private fun seedTask(title: String, deal: Int? = null) = synchronized(server.store) {
        // The id is the list size plus one, so the first seeded task gets id 1; the «task:1»
        // discussion channel checked later depends on that. `refDeal` must match a seeded
        // DealRecord id for the deal button to appear.
        team.tasks += TeamTaskRecord(team.tasks.size + 1, "sever", title, "Полка A1", "", null, 2, "high", refDeal = deal)
    }

    @Test
    fun chatListShowsUnreadAndSavesMuteAndFolder() {
        // Seeded before openTeam so the first chat list already shows the «sklad» message as
        // unread, giving the «1» badge counted below.
        synchronized(server.store) { team.post("sever", "sklad", 2, "Приход разобран") }
        openTeam()
        // The row's badge and the «Все» chip's count.
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        // Index 1 is the second chat row's mute button; the test relies on «sklad» being listed
        // second.
        compose.onAllNodesWithContentDescription("Выключить уведомления")[1].performClick()
        // Passes only once the muted list serialises to exactly one key, «sklad»; a duplicate
        // entry or an extra key keeps it waiting until the timeout.
        waitFor { team.preferences[1 to "team-muted"]?.jsonObject?.get("keys")?.toString() == "[\"sklad\"]" }

        compose.onNodeWithText("Папка").performClick()
        waitForText("Новая папка")
        // The folder dialog's first editable field takes the folder name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Склад и только")
        // Index 2 depends on the on-screen order of every node reading «Склад». Any new match
        // placed before it shifts the target.
        compose.onAllNodesWithText("Склад")[2].performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitFor { team.preferences[1 to "team-folders"] != null }
        // Only one folder exists at this point, so entry 0 is the one just saved.
        val folder = team.preferences[1 to "team-folders"]!!.jsonObject["folders"]!!.jsonArray[0].jsonObject
        assertEquals("[\"sklad\"]", folder["chats"].toString())
    }

    @Test
    fun chatSendsMessageAndMarksItSeen() {
        openTeam()
        compose.onNodeWithText("Общий").performClick()
        waitForText("Сообщение")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Кто на складе?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor { team.messages.isNotEmpty() }
        // The watch service must record the general channel as seen before its value can be
        // compared with the sent message's id below.
        compose.waitUntil(10_000) { ChatWatchService.lastKnownNotification.lastSeen["general"] != null }
        waitForText("Кто на складе?")
        val sent = synchronized(server.store) { team.messages.single() }
        assertEquals("general", sent.channel)
        // Opening the chat marks the user's own latest message as seen.
        assertEquals(sent.id, ChatWatchService.lastKnownNotification.lastSeen["general"])

        // A file goes with the typed text as its caption and shows in the chat.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Накладная")
        compose.onNodeWithContentDescription("Вложение").performClick()
        compose.onNodeWithText("Файл").performClick()
        // The file is written to the app's cache directory so the URI handed back below points to
        // real bytes.
        val file = File(compose.activity.cacheDir, "nakladnaya.txt").apply { writeText("Накладная 7") }
        // Clicking «Файл» started an activity for result. Robolectric's shadow returns RESULT_OK
        // with the file's URI for that same intent, so the app receives it as if a picker had
        // answered.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The attach button and the message's attachment.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Вложение").fetchSemanticsNodes().size == 2 }
        waitForText("Накладная")
        // The server must hold the file's exact bytes, not only the caption.
        assertArrayEquals("Накладная 7".toByteArray(), synchronized(server.store) { team.messages.last().attachment })
    }

    @Test
    @Config(qualifiers = DIALOG_QUALIFIERS)
    fun aRefusedEditShowsItsErrorAndKeepsTheEditorOpen() {
        synchronized(server.store) { team.post("sever", "general", 1, "Приход в пятницу") }
        openTeam()
        compose.onNodeWithText("Общий").performClick()
        waitForText("Приход в пятницу")
        compose.onNodeWithText("Приход в пятницу").performTouchInput { longClick() }
        waitForText("Изменить")
        compose.onNodeWithText("Изменить").performClick()
        waitForText("Изменить сообщение")
        // The editor's field comes after the chat's own.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("")
        compose.onNodeWithText("Сохранить").performClick()
        // The stand-in refuses a blank text; its message shows and the editor stays.
        waitForText("Обязательное поле.")
        compose.onNodeWithText("Изменить сообщение").assertExists()
        // The refused save leaves the stored text unchanged.
        assertEquals("Приход в пятницу", synchronized(server.store) { team.messages.single().text })
    }

    @Test
    fun tasksTickDoneAndCreate() {
        seedTask("Проверить полку")
        openTeam()
        compose.onNodeWithText("Задачи").performClick()
        waitForText("Проверить полку")
        compose.onNodeWithContentDescription("Отметить готовой").performClick()
        // Ticking the only task marks `tasks[0]` done on the server. The wait on the next line
        // then checks that done tasks leave the open list.
        waitFor { team.tasks[0].status == "done" }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Проверить полку").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Новая задача").performClick()
        waitForText("Создать")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Заказать коробки")
        compose.onNodeWithText("Создать").performClick()
        waitFor { team.tasks.size == 2 }
        waitForText("Заказать коробки")
        // A task created without choosing a priority is stored as «med», unlike the seeded «high».
        assertEquals("med", synchronized(server.store) { team.tasks[1].priority })
    }

    @Test
    fun taskCardTogglesDoneAndOpensDealAndDiscussion() {
        // Deal id 1 and number S-00001 pair with `deal = 1` on the next line and with the button
        // text checked below.
        synchronized(server.store) { server.store.deals.deals += DealRecord(1, "sever", "S-00001", "Игорь", "+79160000000", emptyList()) }
        seedTask("Пересчитать шины", deal = 1)
        openTeam()
        compose.onNodeWithText("Задачи").performClick()
        waitForText("Пересчитать шины")
        compose.onNodeWithText("Пересчитать шины").performClick()
        waitForText("Открыть сделку S-00001")
        compose.onNodeWithText("Открыть сделку S-00001").performClick()
        waitForText("Оплата")
        // The deal's own back (drawn over the task card's).
        compose.onAllNodesWithContentDescription("Назад").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Оплата").fetchSemanticsNodes().isEmpty() }
        waitForText("Отметить готовой")
        compose.onNodeWithText("Отметить готовой").performClick()
        // The task card's own button changes the same `tasks[0]` status as the list's tick.
        waitFor { team.tasks[0].status == "done" }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Пересчитать шины").fetchSemanticsNodes().isEmpty() }

        // Done tasks are reachable only under this filter, which reopens the card with «Вернуть в
        // работу».
        compose.onNodeWithText("Выполненные").performClick()
        waitForText("Пересчитать шины")
        compose.onNodeWithText("Пересчитать шины").performClick()
        waitForText("Вернуть в работу")
        compose.onNodeWithText("Обсуждение задачи").performClick()
        waitForText("Сообщение")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Начал с левого ряда")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Начал с левого ряда")
        // Task 1's discussion is stored under the channel «task:1», built from the task id.
        waitFor { team.messages.any { it.channel == "task:1" && it.text == "Начал с левого ряда" } }
    }

    @Test
    fun openedFromHomeItGoesBackByItsArrow() {
        openTeam()
        // The Team tab itself has no way back.
        compose.onAllNodesWithContentDescription("Назад").assertCountEquals(0)
        // The tab bar is the last «Склад»; a chat may bear the name too.
        compose.onAllNodesWithText("Склад").onLast().performClick()
        waitForText("Корпоративный чат")
        // Takes the first match, scrolls it into view and triggers its click action directly
        // through semantics.
        compose.onAllNodesWithText("Корпоративный чат")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Общий")
        // The arrow on a team screen opened from the warehouse section leads back to the «Склад и
        // документы» screen.
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Склад и документы")
    }
}
