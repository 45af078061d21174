/*
 * Exercises the inventory-count section. Counts are created, scanned and completed through
 * InventoryApi with the signed-in user's apiClient inside runBlocking, and the section is then
 * mounted and checked through the UI. Counts are numbered in creation order, so the first is ИНВ-1
 * and the second ИНВ-2. Products seeded with the product helper are placed by warehouse and shelf
 * code, and a count's shelf list limits which of them it expects.
 */
package ru.weltalio.app.inventory

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.inventory.InventoryApi
import ru.weltalio.app.features.inventory.InventorySection
import ru.weltalio.app.products.product
import ru.weltalio.app.products.waitFor

class InventoryTest : AppTest() {

    /**
     * Substring wait of up to 20 s, since list rows show the count number inside longer text.
     */
    private fun waitSub(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Mounts the section directly; onBack does nothing because no test leaves it.
     */
    private fun open() = enter { InventorySection(container, onBack = {}) }

    private fun count(shelves: List<String> = emptyList()) =
        runBlocking { InventoryApi.create(container.apiClient, "partial_warehouse", 1, shelves, null) }

    @Test
    fun listFiltersByStatus() {
        signInAndWait()
        count()
        val done = count()
        // The first count stays open and the second is completed. The default list shows only
        // ИНВ-1, and the "Выполненные" filter shows ИНВ-2.
        runBlocking { InventoryApi.complete(container.apiClient, done.id) }
        open()
        waitSub("ИНВ-1")
        assertEquals(0, compose.onAllNodesWithText("ИНВ-2", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("Выполненные").performClick()
        waitSub("ИНВ-2")
        waitForText("Сошлось")
    }

    @Test
    fun createOpensTheNewCount() {
        // One product at warehouse 1, so the new count reads "0 of 1".
        product("Фара") { warehouse = 1 }
        signInAndWait()
        open()
        compose.onNodeWithContentDescription("Новая инвентаризация").performClick()
        waitForText("Основной склад")
        compose.onNodeWithText("Создать").performClick()
        waitForText("Инвентаризация ИНВ-1")
        waitForText("Посчитано 0 из 1")
    }

    @Test
    fun countUnscansCompletesAndMovesMissingToLostShelf() {
        val found = product("Фара") { warehouse = 1; shelfCode = "A-1" }
        val lost = product("Зеркало") { warehouse = 1; shelfCode = "A-1" }
        // This product is on shelf B-2, outside the count's A-1 filter, so progress reads 2 of 2,
        // not 3.
        product("Бампер") { warehouse = 1; shelfCode = "B-2" }
        signInAndWait()
        val inv = count(listOf("A-1"))
        runBlocking {
            InventoryApi.scan(container.apiClient, inv.id, found.id)
            InventoryApi.scan(container.apiClient, inv.id, lost.id)
        }
        open()
        waitSub("ИНВ-1")
        compose.onAllNodesWithText("ИНВ-1", substring = true)[0].performClick()
        waitForText("Посчитано 2 из 2")
        // The first undo button here belongs to Зеркало; the final shelf check shows it is the
        // item reported missing.
        compose.onAllNodesWithContentDescription("Убрать скан")[0].performClick()
        waitForText("Посчитано 1 из 2")
        waitForText("Не найдено: 1 · Лишние: 0")
        compose.onNodeWithText("Завершить").performScrollTo().performClick()
        // Confirms completion; the completed view then offers to move the missing items.
        compose.onNodeWithText("Да").performClick()
        waitForText("Перенести недостающие на полку LOST")
        // A completed count keeps its counted list but no longer offers to undo a scan.
        assertEquals(0, compose.onAllNodesWithContentDescription("Убрать скан").fetchSemanticsNodes().size)
        compose.onNodeWithText("Перенести недостающие на полку LOST").performScrollTo().performClick()
        waitForText("Перенесено 1 на полку LOST")
        // Polls the product objects: only the unscanned item moves to LOST, and the scanned one
        // stays on A-1.
        waitFor { lost.shelfCode == "LOST" && found.shelfCode == "A-1" }
    }

    @Test
    @Config(qualifiers = DIALOG_QUALIFIERS)
    fun aShelfCodeWhileCountingCountsNothing() {
        product("Фара") { warehouse = 1; shelfCode = "01-02-03-04-05" }
        signInAndWait()
        val inv = count(listOf("01-02-03-04-05"))
        open()
        waitSub("ИНВ-1")
        compose.onAllNodesWithText("ИНВ-1", substring = true)[0].performClick()
        waitForText("Сканировать")
        compose.onNodeWithText("Сканировать").performClick()
        waitForText("Ввести вручную")
        compose.onNodeWithText("Ввести вручную").performClick()
        waitForText("Код товара")
        // The typed code matches this product's shelf, so the scanner reports a shelf code instead
        // of looking up a product.
        compose.onNode(hasSetTextAction()).performTextInput("S0102030405")
        compose.onNodeWithText("Найти").performClick()
        waitForText("Это код полки, а не товара: S0102030405")
        // Reads progress from the server to confirm that the shelf scan counted nothing.
        assertEquals(0, runBlocking { InventoryApi.progress(container.apiClient, inv.id) }.counted)
    }
}
