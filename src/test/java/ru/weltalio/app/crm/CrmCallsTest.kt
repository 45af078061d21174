/*
 * Drives the CRM calls list. It plays a recording and checks that the downloaded file is handed to
 * the player and deleted on stop. It then shows only missed calls, marks them seen on the server
 * and searches by name. The file checks rely on the recording being written to the activity's
 * cache directory under "call-records".
 */
package ru.weltalio.app.crm

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.crm.CrmCallsList
import ru.weltalio.standin.flag

class CrmCallsTest : AppTest() {
    /**
     * Waits up to 10 s for a node with that content description.
     */
    private fun waitForDescription(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun callsPlayARecordingFilterMissedMarkSeenAndSearch() {
        signInAndWait()
        enter { CrmCallsList(container) }
        waitForText("Игорь")

        // The device's player: prepares the handed file at once and reports half a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val records = File(compose.activity.cacheDir, "call-records")
        // The button's description switching to the stop one shows that playback has started.
        compose.onNodeWithContentDescription("Слушать запись").performClick()
        waitForDescription("Остановить запись")
        assertTrue(server.log.contains("GET /api/v1/crm/calls/1/record/"))
        // Exactly one file was written. It is named after call 1 and is as long as the server's
        // recording.
        val handed = records.listFiles()!!.single()
        assertTrue(handed.name.startsWith("call-1-"))
        assertEquals(server.store.crm.record.size.toLong(), handed.length())
        compose.onNodeWithContentDescription("Остановить запись").performClick()
        waitForDescription("Слушать запись")
        // Stopping deletes the handed file, which leaves the folder empty.
        assertEquals(0, records.listFiles()!!.size)

        compose.onNodeWithText("Пропущенные").performClick()
        // The missed filter hides the answered call, so its contact's name goes first and only
        // then is the missed number checked.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Игорь").fetchSemanticsNodes().isEmpty() }
        waitForText("+79267778899")
        compose.onNodeWithText("Отметить просмотренными").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Отметить просмотренными").fetchSemanticsNodes().isEmpty() }
        // Every call on the server, not just the shown ones, must now be flagged seen.
        assertTrue(synchronized(server.store) { server.store.crm.calls.all { it.flag("seen") } })
        compose.onNodeWithText("Все").performClick()
        // The search is typed under "Все", so it runs over all calls.
        compose.onNode(hasSetTextAction()).performTextInput("Марина")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("+79267778899").fetchSemanticsNodes().isEmpty() }
        waitForText("Марина")
    }
}
