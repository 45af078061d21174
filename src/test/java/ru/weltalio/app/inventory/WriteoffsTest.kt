/*
 * Covers the write-offs section. Each write-off is created through WriteoffsApi at warehouse 1
 * with reason "damage" and a single product, then opened, posted and unposted through the UI. They
 * are numbered in creation order, СП-1 first. Amounts are compared through moneyDisplay, so the
 * checks follow the app's own money formatting. Whether prices show depends on the signed-in
 * account: the default user sees them and the storekeeper does not.
 */
package ru.weltalio.app.inventory

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.writeoffs.WriteoffsApi
import ru.weltalio.app.features.writeoffs.WriteoffsSection
import ru.weltalio.app.products.product
import ru.weltalio.app.products.tap
import ru.weltalio.app.products.waitFor
import ru.weltalio.app.products.waitGone

class WriteoffsTest : AppTest() {

    private fun open() = enter { WriteoffsSection(container, onBack = {}) }

    /**
     * Blocks on the suspend API call and returns the created write-off.
     */
    private fun writeoff(productId: Int, comment: String) =
        runBlocking { WriteoffsApi.create(container.apiClient, 1, "damage", listOf(productId), comment) }

    @Test
    fun listSearchesAndShowsAmountsWithAnalytics() {
        val a = product("Фара") { warehouse = 1; price = "1500" }
        val b = product("Зеркало") { warehouse = 1; price = "700" }
        signInAndWait()
        writeoff(a.id, "разбита")
        // СП-1 holds the 1500 item and СП-2 the 700 item. Searching "трес" matches only the second
        // comment, so СП-1 disappears and 700.00 remains.
        writeoff(b.id, "треснуло")
        open()
        waitForText("СП-1")
        waitForText(moneyDisplay("1500.00"))
        compose.onNode(hasSetTextAction()).performTextInput("трес")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("СП-1").fetchSemanticsNodes().isEmpty() }
        waitForText(moneyDisplay("700.00"))
    }

    @Test
    fun withoutAnalyticsAWriteoffShowsNoLinePrice() {
        val p = product("Фара") { warehouse = 1; price = "1500" }
        // The storekeeper account, which should not see line prices.
        signInAndWait(STOREKEEPER_PHONE, STOREKEEPER_PASSWORD)
        writeoff(p.id, "")
        open()
        waitForText("СП-1")
        compose.onNodeWithText("СП-1").performClick()
        waitForText("Состав · 1")
        compose.onNodeWithText("Фара", substring = true).assertExists()
        // The product's price must appear nowhere on the detail screen.
        compose.onAllNodesWithText(moneyDisplay("1500.00")).assertCountEquals(0)
    }

    @Test
    fun postTakesProductsOutOfStockAndUnpostPutsThemBack() {
        val p = product("Фара") { warehouse = 1 }
        signInAndWait()
        writeoff(p.id, "")
        open()
        waitForText("СП-1")
        compose.onNodeWithText("СП-1").performClick()
        waitForText("Состав · 1")
        // A product opened from the write-off closes first on back, and the write-off stays.
        compose.onNodeWithText("Фара", substring = true).tap()
        waitForText("Количество: 1 шт")
        // Sends back through the dispatcher on the UI thread, as the system back button would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitGone("Количество: 1 шт")
        waitForText("Состав · 1")
        compose.onNodeWithText("Провести").performClick()
        waitForText("Провести списание?")
        // Index 1 is the dialog's confirm button, since the screen's own "Провести" button also
        // matches and comes first.
        compose.onAllNodesWithText("Провести")[1].performClick()
        // Posting marks the product "written_off"; unposting below must restore "posted".
        waitFor { p.status == "written_off" }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Действия").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Отменить проведение").performClick()
        waitForText("Отменить проведение?")
        // The menu has closed by now, so only the dialog's button carries this text.
        compose.onNodeWithText("Отменить проведение").performClick()
        waitFor { p.status == "posted" }
    }
}
