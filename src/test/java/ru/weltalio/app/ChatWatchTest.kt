/*
 * Tests the background chat watch end to end: sign-in starts ChatWatchService, and the service,
 * the poll function and the boot receiver are each driven by hand under Robolectric. Messages are
 * written straight into the server's store as user 3 of company "sever". Notifications are read
 * back through the shadow NotificationManager. Each test signs in first, because the watch and the
 * boot receiver are expected to act only for a signed-in user. Tests that build the service
 * destroy it in a finally block so its polling cannot outlive the test.
 */
package ru.weltalio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.core.BootReceiver
import ru.weltalio.app.core.ChatNotifyPrefs
import ru.weltalio.app.core.ChatWatchService
import ru.weltalio.app.core.TeamChatWatcher
import ru.weltalio.app.features.team.TeamApi

class ChatWatchTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Read afresh on every access. Notifications on the "chat_watch" channel are dropped so that
     * only message notifications are counted.
     */
    private val notifications: List<Notification>
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId != "chat_watch" }

    /**
     * The store is locked on itself, as every direct store access in these tests is, so the write
     * can't interleave with a request the server is handling.
     */
    private fun postAsSeller(channel: String, text: String) = synchronized(server.store) {
        server.store.team.post("sever", channel, 3, text)
    }

    /**
     * Checks the condition first and only then the deadline, so a condition that turns true late
     * still passes. With the default 10 000 ms and 50 ms sleeps that is about 200 checks, and then
     * check throws IllegalStateException.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    @Test
    fun messageInBackgroundPostsANotificationThatOpensTheApp() {
        signInAndWait()
        // Sign-in alone has asked for the service. Robolectric only records that request, which is
        // why the tests below build and start the service themselves.
        assertEquals(ChatWatchService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component?.className)
        // CREATED stops the activity, which puts the app in the background, where the watch is
        // expected to post.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        postAsSeller("general", "Клиент ждёт на складе")
        val service = Robolectric.buildService(ChatWatchService::class.java).create().startCommand(0, 1)
        try {
            waitFor { notifications.isNotEmpty() }
            // single() also asserts that exactly one notification was posted for the one message.
            val n = notifications.single()
            assertEquals("Ольга Продажина", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Клиент ждёт на складе", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        } finally {
            // Destroying the service in finally stops its polling even when an assertion above has
            // failed.
            service.destroy()
        }
    }

    @Test
    fun nothingIsPolledOrPostedWhileTheAppIsInFront() {
        signInAndWait()
        // The Team tab reads the unread counts itself; the watch is what must stay quiet.
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForIdle()
        // Cleared after sign-in, so only requests made from here on are checked.
        server.log.clear()
        postAsSeller("general", "Клиент ждёт на складе")
        val service = Robolectric.buildService(ChatWatchService::class.java).create().startCommand(0, 1)
        try {
            // The test checks that nothing happens, so there is no condition to wait on; a fixed
            // pause gives the service time to act if it wrongly were going to.
            Thread.sleep(1_500)
            assertTrue(notifications.isEmpty())
            assertFalse(server.log.any { it.contains("/team/unread/") })
        } finally {
            service.destroy()
        }
    }

    @Test
    fun pollSkipsOwnAndMutedChatsAndRemembersWhatItShowed() = runBlocking {
        signInAndWait()
        val client = container.apiClient
        // Three messages follow: one in the muted chat, one by the signed-in user and one by the
        // seller. Only the last one is expected to be posted.
        TeamApi.saveMuted(client, setOf("sklad"))
        TeamApi.sendMessage(client, "general", "Моё сообщение")
        postAsSeller("sklad", "В приглушённом чате")
        postAsSeller("general", "Первое")
        // An empty Checkpoint means nothing has been seen yet. Quiet hours are off so the outcome
        // doesn't depend on them.
        var result = TeamChatWatcher.poll(context, client, TeamChatWatcher.Checkpoint(), respectQuietHours = false)
        assertEquals(1, result.posted)
        assertEquals("Первое", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Polling again with the returned checkpoint finds nothing new, so nothing is posted
        // twice.
        result = TeamChatWatcher.poll(context, client, result.checkpoint, respectQuietHours = false)
        assertEquals(0, result.posted)

        TeamChatWatcher.clear(context)
        assertTrue(notifications.isEmpty())
        postAsSeller("general", "Второе")
        postAsSeller("general", "Третье")
        // Two new messages in one chat make one notification: the latest text, with "(+1)"
        // counting the other.
        result = TeamChatWatcher.poll(context, client, result.checkpoint, respectQuietHours = false)
        assertEquals(1, result.posted)
        assertEquals("Третье (+1)", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun bootStartsTheWatchOnlyForASignedInUserWithTheSwitchOn() {
        val app = context as android.app.Application
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootReceiver::class.java)
        context.sendBroadcast(boot)
        // Idling the main looper delivers the broadcast, so the assertion sees what the receiver
        // did.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedService)

        signInAndWait()
        // Forgets the start that sign-in itself requested, so only the boot's effect is checked.
        shadowOf(app).clearStartedServices()
        ChatNotifyPrefs.setBackgroundEnabled(context, false)
        context.sendBroadcast(boot)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedService)

        ChatNotifyPrefs.setBackgroundEnabled(context, true)
        context.sendBroadcast(boot)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ChatWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
