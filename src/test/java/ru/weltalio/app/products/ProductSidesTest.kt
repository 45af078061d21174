/*
 * Drives the product card through the UI and checks the results in `server.store`. Each test seeds
 * products under the store lock, opens the card with `openCard`, acts on screen, then waits on
 * both the server's records and the visible text. The first test binds a shelf code, adds a
 * comment and reads it back, walks the history and movement tabs, and then follows the link to a
 * product with the same producer number. The second sends a label to a printer picked in a dialog
 * and checks the queued job and the workstation's printer.
 */
package ru.weltalio.app.products

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest

/** What hangs on the card: shelf, comments, history and movement, same products, labels. */
@Config(qualifiers = "w411dp-h891dp")
class ProductSidesTest : AppTest() {

    /**
     * Posts a back press on the UI thread, as the system back button would; it is used here to
     * leave the history view and return to the card.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun shelfCommentsHistoryAndSameProducts() {
        // Both products get producer number X-1; the last step relies on this shared number to
        // find the second product under «Точно такие же товары».
        val p = product("Фара левая") { producerNumber = "X-1" }
        product("Фонарь задний") { producerNumber = "X-1" }
        // The movement list is written under the same store lock that every other store access
        // here takes. It holds one receipt entry, whose title «Приёмка» the «Движения» tab must
        // show later.
        synchronized(server.store) {
            server.store.products.movement[p.id] = mutableListOf(buildJsonObject {
                put("kind", "receipt"); put("title", "Приёмка"); put("doc_number", "П-7")
                put("status", "проведён"); put("at", "2026-12-01T10:00:00Z"); put("amount", "1000")
            })
        }
        openCard(p)

        compose.onNodeWithText("Полка").tap()
        // The tap opens a text field, which is the last one on screen; the ten digits are typed
        // without separators.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("0115010106")
        // The ten digits are read as five two-digit parts, 01 15 01 01 06, which become warehouse,
        // zone, row, section and shelf in this preview before anything is saved.
        waitForText("Будет привязан к Склад 01 · Зона 15 · Ряд 01 · Секция 01 · Полка 06")
        compose.onNodeWithText("Сохранить").tap()
        // The save must reach the server, whose record stores the same five parts joined by
        // dashes.
        waitFor { p.shelfCode == "01-15-01-01-06" }
        waitForText("01-15-01-01-06")

        // [0] takes the first node with this text, and scrolling brings it into view before the
        // click handler runs.
        compose.onAllNodesWithText("Добавить комментарий")[0].performScrollTo().tap()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Целая, без сколов")
        compose.onNodeWithText("Сохранить").tap()
        // The comment is stored in the record's description field.
        waitFor { p.description == "Целая, без сколов" }
        waitForText("Целая, без сколов")

        // History lists both edits made above, the shelf position and the comment. Each is matched
        // as part of a longer line.
        compose.onNodeWithText("История изменений").performScrollTo().tap()
        waitForPart("Позиция на складе")
        waitForPart("Комментарий")
        compose.onNodeWithText("Движения").tap()
        waitForPart("Приёмка")
        back()

        compose.onNodeWithText("Точно такие же товары").performScrollTo()
        // The row shows the name inside longer text, so a substring match is used; tapping it
        // opens that product's card.
        compose.onNodeWithText("Фонарь задний", substring = true).performScrollTo().tap()
        waitForText("Фонарь задний")
        // The comment belongs to the first product only, so its absence shows that the card now
        // shows the second product.
        waitGone("Целая, без сколов")
    }

    @Test
    fun labelGoesToTheChosenPrinterOfTheWorkstation() {
        val p = product("Фара левая")
        openCard(p)
        compose.onNodeWithText("Печать").tap()
        waitForText("Куда печатать?")
        // The printer choices come from the workstation data on the server; tapping one selects it
        // before «Печатать».
        waitForText("Godex G500")
        compose.onNodeWithText("Godex G500").tap()
        compose.onNodeWithText("Печатать").tap()
        // The job arrives after the request completes, so the test polls the server for it.
        waitFor { server.store.products.printJobs.isNotEmpty() }
        // single() also fails if more than one job was queued.
        val job = server.store.products.printJobs.single()
        assertEquals(listOf(p.id), job.ids)
        assertEquals("product_label", job.kind)
        // Choosing a printer for the label also saves it as the only workstation's printer.
        assertEquals("Godex G500", server.store.products.workstations.single().printer)
    }
}
