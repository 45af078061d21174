package ru.weltalio.app.products

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.standin.ProductRecord

@Config(qualifiers = "w411dp-h891dp")
/** Products tab: catalog list, groups, search, paging, opening a card. */
class ProductsCatalogTest : AppTest() {

    private fun product(name: String, setup: ProductRecord.() -> Unit = {}) =
        synchronized(server.store) { server.store.products.add("sever", name, setup) }

    private fun openTab() {
        signInAndWait()
        compose.onNodeWithText("Товары").performClick()
        compose.waitForIdle()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun catalogListsGroupsSearchesAndOpens() {
        product("Фара левая") { price = "5000" }
        product("Фара правая") { price = "7000" }
        product("Бампер") { status = "reserved" }
        openTab()
        waitForText("Фара левая")
        waitForText("Фара правая")
        assertEquals(0, compose.onAllNodesWithText("Бампер").fetchSemanticsNodes().size)

        compose.onNodeWithText("Резерв").performClick()
        waitForText("Бампер")
        gone("Фара левая")

        compose.onNodeWithText("В продаже").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("правая")
        gone("Фара левая")
        compose.onNodeWithText("Фара правая").performClick()
        waitForText("Количество: 1 шт")
    }

    @Test
    fun catalogLoadsTheNextPageAtTheEnd() {
        (1..55).forEach { product("Деталь $it") }
        openTab()
        waitForText("Деталь 55")
        assertEquals(0, compose.onAllNodesWithText("Деталь 1").fetchSemanticsNodes().size)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        // The end of the first page asks for the second: its rows join the list.
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(54) }.isSuccess
        }
        waitForText("Деталь 1")
    }
}
