/*
 * Drives the logistics board for orders. It checks moving an order between stages, creating a deal
 * from it and the archive. When the server refuses a move, the board is expected to roll back.
 * openBoard signs in, shows the board and waits for a seeded customer, and order() reads an order
 * back from the store under its lock.
 */
package ru.weltalio.app.crm

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.crm.LogisticsScreen
import ru.weltalio.standin.int
import ru.weltalio.standin.text

class LogisticsTest : AppTest() {
    private fun openBoard() {
        signInAndWait()
        enter { LogisticsScreen(container) {} }
        waitForText("Сергей Павлов")
    }

    private fun order(id: Int) = synchronized(server.store) { server.store.crm.orders.first { it.int("id") == id } }

    @Test
    fun boardMovesAnOrderToAnotherStageCreatesItsDealAndShowsTheArchive() {
        openBoard()
        // Stage headers show their count: one new order in the seed.
        waitForText("НОВЫЕ · 1")
        waitForText("Ждёт подтверждения")
        compose.onNodeWithText("Сергей Павлов").performClick()
        compose.onNodeWithText("Сборка").performClick()
        // The assembly stage had one order already, so moving this one in makes two.
        waitForText("СБОРКА · 2")
        assertEquals("assembly", order(1).text("stage"))

        compose.onNodeWithText("Создать сделку").performClick()
        // The result line reports the number of deal lines and how many of them were not matched
        // to a product.
        waitForText("Сделка Д-00001: строк 1, не сопоставлено 0")
        val deal = synchronized(server.store) { server.store.deals.deals.single() }
        assertEquals(1, deal.logisticsOrder)
        assertEquals("Фара левая Toyota Camry 40", deal.lines.single().title)
        waitForText("Сделка Д-00001")
        compose.onNodeWithText("Закрыть").performClick()

        compose.onNodeWithText("Архив").performClick()
        waitForText("Пётр Орлов")
        // The archive doesn't list active orders, so the moved order's customer disappears from
        // view.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Сергей Павлов")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun failedStageChangeRollsBack() {
        openBoard()
        compose.onNodeWithText("Сергей Павлов").performClick()
        // Meanwhile the order left this company's board on the server.
        synchronized(server.store) { order(1)["company"] = JsonPrimitive("yug") }
        compose.onNodeWithText("Отправлен").performClick()
        waitForText("Заказ не найден.")
        // After the refused move the stage selector returns to the order's earlier stage.
        compose.onNodeWithText("Новые").assertIsSelected()
    }
}
