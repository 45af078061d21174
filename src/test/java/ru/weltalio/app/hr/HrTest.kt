/*
 * Drives the profile's workday card and the attendance board through the UI against the in-process
 * server, with Robolectric shadows supplying location permission and GPS fixes. Each test seeds
 * state in the shadow LocationManager or directly in server.store.hr under the store's lock. It
 * then taps through the screens and checks the punches the server recorded. A @Before hook shifts
 * the server's HR clock to around noon, and only the evening test replaces that clock with a fixed
 * time. Waits with timeouts are used throughout because the screens load asynchronously.
 */
package ru.weltalio.app.hr

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest

class HrTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Re-fetched on every access, so it always shadows the LocationManager of the current
     * application context.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Waits first for the user's name and then up to 20 s for the punch-in button, so a test
     * starts only once the workday card is on screen.
     */
    private fun openProfile() {
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Анна Смирнова")
        waitForText("Пришёл", timeoutMs = 20_000)
    }

    /** The server's day runs at noon: only the evening test meets the evening question. */
    @Before
    fun serverAtNoon() {
        synchronized(server.store) {
            // Offsets the system clock by the gap from now to noon. At 08:15 the offset is +3h45m,
            // so the server reads about 12:00. At 15:00 the offset is −3h, which also gives noon.
            // The write is locked because the server thread reads this clock.
            server.store.hr.clock = Clock.offset(Clock.systemDefaultZone(), Duration.between(LocalTime.now(), LocalTime.NOON))
        }
    }

    private fun tap(text: String) {
        waitForText(text)
        // Scrolls first so buttons below the fold of a scrollable list can still be clicked, then
        // waits for idle so the click's effects are composed before the next step.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun waitForPart(text: String) = compose.waitUntil(10_000) {
        // Matches on a substring, for labels that put a time or count after a fixed prefix; fails
        // after 10 s.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The phone with location allowed and a GPS fix at [lat], [lon] (the zone's centre is 55.7512, 37.6184). */
    private fun location(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 10f
        time = System.currentTimeMillis()
        // Stamps the fix with both the wall clock and the elapsed-realtime clock, so an age check
        // on the fix sees it as just taken.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun allowLocation() {
        // Both fine and coarse permissions are granted, and the GPS provider is enabled; the
        // shadow otherwise reports the provider as off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Copies the list while holding the store lock, so an assertion never iterates a list that the
     * server thread is appending to.
     */
    private val punches get() = synchronized(server.store) { server.store.hr.punches.toList() }

    @Test
    fun workdayPunchesInAndOutAtTheWarehouseAndShowsTheMonth() {
        allowLocation()
        // The fix is 0.0001° off the zone centre on each axis, about 11 m north and 6 m east, well
        // inside the zone.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.7513, 37.6185))
        signInAndWait()
        openProfile()
        waitForText("Отметок сегодня нет")
        tap("Пришёл")
        waitForPart("На смене с ")
        assertEquals(listOf("in" to "inside"), punches.map { it.kind to it.verdict })
        tap("Ушёл")
        // The worked time reads 0 h because "out" follows "in" within seconds.
        waitForPart(" · 0 ч")
        assertEquals(listOf("in", "out"), punches.map { it.kind })
        tap("История за месяц")
        waitForText("дней")
        waitForText(LocalDate.now().toString())
    }

    @Test
    fun eveningWithoutMarksAsksWhetherLeavingOrJustArrived() {
        allowLocation()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.7513, 37.6185))
        val zone = ZoneId.systemDefault()
        synchronized(server.store) {
            // Pins the server at 19:30 today, replacing the noon offset; a punch-in at that hour
            // with no marks yet brings up the leaving-or-arriving question.
            server.store.hr.clock = Clock.fixed(LocalDate.now().atTime(19, 30).atZone(zone).toInstant(), zone)
        }
        signInAndWait()
        openProfile()
        tap("Пришёл")
        waitForText("Вы уходите или только пришли?")
        compose.onNodeWithText("Ухожу — закрыть день").performClick()
        // Choosing to leave stores a single "out" punch and no "in".
        compose.waitUntil(10_000) { punches.map { it.kind } == listOf("out") }
    }

    @Test
    fun workdayCardRefreshesOnResume() {
        signInAndWait()
        openProfile()
        waitForText("Отметок сегодня нет")
        // The punch is added on the server without going through the app, so the card can show it
        // only by fetching again.
        synchronized(server.store) { server.store.hr.punch("sever", 1, OffsetDateTime.now(), "in", "inside") }
        // Dropping from RESUMED to STARTED pauses the activity, and returning to RESUMED fires
        // onResume, which is what should trigger the refresh.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForPart("На смене с ")
    }

    @Test
    fun strictZoneRefusesAPunchFromOutside() {
        allowLocation()
        // This point is about 5.4 km north and 5.1 km east of the centre, roughly 7.5 km away, so
        // the refusal message shows a distance beginning "7,".
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.80, 37.70))
        signInAndWait()
        openProfile()
        tap("Пришёл")
        waitForPart("Отметка отклонена: вы вне территории склада (7,")
        // A refused punch is not stored, and the punch-in button comes back.
        assertTrue(punches.isEmpty())
        waitForText("Пришёл")
    }

    @Test
    fun punchWithoutAFixChasesOneAndAttachesIt() {
        // No last-known fix is set here, so the punch is stored at once with verdict "no_fix" and
        // the app then asks for GPS updates.
        allowLocation()
        signInAndWait()
        openProfile()
        tap("Пришёл")
        compose.waitUntil(10_000) { locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        assertEquals("no_fix", punches.single().verdict)
        // Delivers a fix at the zone centre to every registered listener on the UI thread, as the
        // framework would; the stored verdict must then change to "inside".
        compose.runOnUiThread {
            locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).forEach {
                it.onLocationChanged(location(55.7512, 37.6184))
            }
        }
        compose.waitUntil(10_000) { punches.single().verdict == "inside" }
        waitForPart("На смене с ")
    }

    @Test
    fun attendanceBoardShowsEachEmployeesDaysWithGeoBadges() {
        val yesterday = LocalDate.now().minusDays(1)
        // Builds a time yesterday in the device zone.
        fun at(h: Int, m: Int) = yesterday.atTime(h, m).atZone(ZoneId.systemDefault()).toOffsetDateTime()
        synchronized(server.store) {
            // Seeds an arrival at 09:40 and a departure at 18:05 with no coordinates; the board
            // should count one day, one late arrival and a "no coordinates" badge.
            server.store.hr.punch("sever", 3, at(9, 40), "in", "inside", 30.0)
            server.store.hr.punch("sever", 3, at(18, 5), "out", "no_fix")
        }
        signInAndWait()
        openProfile()
        tap("Учёт прихода и ухода")
        tap("7 дней")
        waitForText("За период: 1 дн. · опозданий 1")
        waitForText("нет координат")
        tap("Ольга Продажина")
        waitForText(yesterday.toString())
        waitForText("опоздание")
        waitForPart("–")
    }

    @Test
    fun attendanceIsClosedWithoutHrRights() {
        // This account has no HR rights, so the attendance entry must be absent from the profile,
        // not merely disabled.
        signInAndWait(STOREKEEPER_PHONE, STOREKEEPER_PASSWORD)
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Пётр Кладов")
        compose.onAllNodesWithText("Учёт прихода и ухода").assertCountEquals(0)
    }
}
