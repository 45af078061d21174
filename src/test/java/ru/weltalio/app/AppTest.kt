package ru.weltalio.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import ru.weltalio.app.ui.theme.WeltalioTheme
import ru.weltalio.standin.StandInServer

/**
 * Runs the app as a user does: MainActivity under Robolectric, against the stand-in server,
 * which starts from its seed before every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: StandInServer get() = StandInServer.start()

    @get:Rule(order = 0)
    val freshServer = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server.reset()
                try {
                    base.evaluate()
                } finally {
                    // A device's process ends with its sockets; this JVM keeps every test's client.
                    // Left open, their pooled connections passed the HTTP server's 200 idle ones,
                    // after which it closes each connection silently once its answer is sent.
                    container.apiClient.http.connectionPool.evictAll()
                }
            }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>(effectContext = MainThreadTestDispatcher())

    val container: AppContainer get() = WeltalioApp.container

    /** Waits until a node with exactly [text] is shown. */
    fun waitForText(text: String, timeoutMs: Long = 20_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Types into the login form's phone (digits after «+») and password fields and taps «Войти». */
    fun signIn(phoneDigits: String = OWNER_PHONE, password: String = OWNER_PASSWORD) {
        waitForText("Войти")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(phoneDigits)
        fields[1].performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /** Signs in and waits for the tab bar with its permitted tabs. */
    fun signInAndWait(phoneDigits: String = OWNER_PHONE, password: String = OWNER_PASSWORD) {
        signIn(phoneDigits, password)
        waitForText("Профиль")
        // The tabs behind a permission show once the grants have arrived.
        compose.waitUntil(20_000) { container.authStore.granted.value.isNotEmpty() }
        compose.waitForIdle()
    }

    /**
     * For a section whose hub isn't in the build yet: after sign-in, shows its entry composable
     * in the running activity, in the app's theme.
     */
    fun enter(content: @Composable () -> Unit) {
        compose.runOnUiThread {
            compose.activity.setContent {
                WeltalioTheme(container.themeStore.current.value) { content() }
            }
        }
        compose.waitForIdle()
    }

    companion object {
        const val OWNER_PHONE = "79001234567"
        const val OWNER_PASSWORD = "Sever-2024"
        const val STOREKEEPER_PHONE = "79007654321"
        const val STOREKEEPER_PASSWORD = "Sklad-2024"

        /**
         * The screen for a test that opens an AlertDialog holding a text field. From 360 dp wide on,
         * the dialog's window is wider at its minimum than the dialog, so under Robolectric it
         * measures the dialog twice per layout at two widths: the field's text layout then changes
         * on every frame and Compose never goes idle. At 320 dp the dialog fills that minimum.
         */
        const val DIALOG_QUALIFIERS = "w320dp-h891dp"

        /** Before the first application of the run is made, so ApiConfig reads the stand-in's address. */
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            StandInServer.start()
        }
    }
}
