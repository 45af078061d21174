/*
 * Runs the market order screens end to end against the test server. Each test seeds one
 * MarketOrder into server.store.market, signs in, and opens the order through MarketHomeScreen. It
 * then taps through the UI and checks the order or its messages in the store. Writes to the store
 * happen inside synchronized(server.store), as the helpers do. openOrder has to run after order(),
 * because it waits for the seeded order's row in the list. pick answers the chat's attach button
 * with a file Uri through the shadow activity.
 */
package ru.weltalio.app.market

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.market.MarketHomeScreen
import ru.weltalio.standin.MarketOrder

class MarketOrdersTest : AppTest() {
    /**
     * A getter rather than a stored property, so each access reads server.store.market afresh.
     */
    private val market get() = server.store.market

    /** The owner's company «sever» buys yug's Camry (buyer) or sells its Mazda to yug (seller). */
    private fun order(buyer: String): MarketOrder = synchronized(server.store) {
        // When sever buys, the order is on listing 101; otherwise it is on 103. The seller is
        // always the other of the two companies.
        val listing = if (buyer == "sever") 101 else 103
        // Id 1 is the order the screens show as "Заказ M-0001". The order is returned so that a
        // test can change its status before the app loads it.
        MarketOrder(1, listing, buyer, if (buyer == "sever") "yug" else "sever", "650000", "").also { market.orders += it }
    }

    /**
     * side is the tab label under "Сделки": "Продаю" opens the seller's orders and "Покупаю" the
     * buyer's. "Реквизиты" is awaited as the sign that the order's detail screen has loaded.
     */
    private fun openOrder(side: String) {
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        compose.onNodeWithText("Сделки").performClick()
        compose.onNodeWithText(side).performClick()
        waitForText("Заказ M-0001")
        compose.onNodeWithText("Заказ M-0001").performClick()
        waitForText("Реквизиты")
    }

    @Test
    fun sellerConfirmsAndShipsTheOrder() {
        order(buyer = "yug")
        openOrder("Продаю")
        compose.onNodeWithText("Подтвердить").performClick()
        // "Отгрузить" appears only after the confirm has gone through, so the status is checked
        // after this wait.
        waitForText("Отгрузить")
        assertEquals("confirmed", market.orders.single().status)
        compose.onNodeWithText("Отгрузить").performClick()
        waitForText("Отгружен")
        assertEquals("shipped", market.orders.single().status)
    }

    @Test
    fun buyerCancelsWithAReasonAndSeesTheSellersRequisites() {
        order(buyer = "sever")
        synchronized(server.store) {
            // yug is the seller when sever buys. The requisites panel reads its legal record under
            // that key, and the test checks the panel by the legal name.
            market.legal["yug"] = JsonObject(mapOf(
                "kind" to JsonPrimitive("company"), "legal_name" to JsonPrimitive("ООО «Юг»"),
                "inn" to JsonPrimitive("7701234567"), "ogrn" to JsonPrimitive("1027700000000"),
            ))
        }
        openOrder("Покупаю")
        compose.onNodeWithText("Реквизиты").performClick()
        waitForText("ООО «Юг»")
        compose.onNodeWithText("Отменить").performClick()
        // The reason field is found by its label text, since it is the only editable node with
        // that text.
        compose.onNode(hasSetTextAction() and hasText("Причина отмены")).performTextInput("Нашёл ближе")
        compose.onNodeWithText("Отменить заказ").performClick()
        waitForText("Отменён")
        val order = market.orders.single()
        // Putting the three values in one list checks status, who cancelled and the reason in a
        // single assertion.
        assertEquals(listOf("cancelled", "buyer", "Нашёл ближе"), listOf(order.status, order.cancelledBy, order.cancelReason))
    }

    @Test
    fun buyerReceivesAShippedOrderAndCanNoLongerCancelIt() {
        // The status is changed before the screen loads, so the buyer sees a shipped order that
        // offers no cancel action.
        order(buyer = "sever").status = "shipped"
        openOrder("Покупаю")
        compose.onAllNodesWithText("Отменить").assertCountEquals(0)
        compose.onNodeWithText("Получил").performClick()
        waitForText("Получен")
        assertEquals("received", market.orders.single().status)
    }

    @Test
    fun anActionTheOrderNoLongerAllowsShowsTheServersRefusal() {
        order(buyer = "yug")
        openOrder("Продаю")
        // The screen has already loaded the order as new and still offers "Подтвердить". The
        // server now holds it as cancelled, so the tap is refused and the refusal quotes the raw
        // status.
        synchronized(server.store) { market.orders.single().status = "cancelled" }
        compose.onNodeWithText("Подтвердить").performClick()
        waitForText("Действие недоступно для заказа в статусе «cancelled».")
    }

    @Test
    fun orderChatSendsAndReceivesLiveAndMarksRead() {
        // The order is kept to post the seller's reply on it and to mark the buyer's message read.
        val order = order(buyer = "sever")
        openOrder("Покупаю")
        compose.onNode(hasSetTextAction() and hasText("Сообщение")).performTextInput("Когда отгрузка?")
        compose.onNodeWithText("Отправить").performClick()
        waitForText("Когда отгрузка?")
        // The sent message is stored under the buyer's company, sever.
        assertEquals("sever", market.messages.single().company)
        // The seller answers from its side: the open chat gets it through the socket and reads it.
        synchronized(server.store) { server.marketChat.deliver(market.post(order, "yug", 3, "Завтра утром")) }
        waitForText("Завтра утром")
        // The chat that is open on the buyer's side sets the read flag on the seller's message,
        // and the test polls the store for it.
        compose.waitUntil(10_000) { market.messages.last().read }
        // The seller reads the buyer's message: the buyer's chat shows it read.
        synchronized(server.store) { server.marketChat.markRead(order, "yug") }
        // The read mark is matched as a substring, so it is found inside a longer text node.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✓✓", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun orderChatSendsAPickedFileAndReportsAnUnreadableOne() {
        order(buyer = "sever")
        openOrder("Покупаю")
        // A temp file with known text, so the stored attachment bytes can be compared exactly.
        val file = File.createTempFile("invoice", ".txt").apply { writeText("Счёт 42") }
        pick(Uri.fromFile(file))
        waitForText("Файл: ${file.name}")
        assertArrayEquals("Счёт 42".toByteArray(), market.messages.single().attachment)
        // This file name was never written, so the read fails and the chat shows an error instead
        // of sending.
        pick(Uri.fromFile(File(file.parentFile, "missing-${file.name}")))
        waitForText("Не удалось прочитать файл")
    }

    /** Taps the attach button and hands the picker's answer back to the app. */
    private fun pick(uri: Uri) {
        compose.onNodeWithContentDescription("Файл").performClick()
        // The result is delivered on the UI thread. nextStartedActivityForResult is the picker
        // intent that the tap launched, and receiveResult answers it with RESULT_OK and the Uri as
        // data.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            val started = activity.nextStartedActivityForResult
            activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waiting for idle lets the app handle the result before the caller's next wait.
        compose.waitForIdle()
    }

    @Test
    fun messageThreadsListTheOrderChatsAndOpenOne() {
        val order = order(buyer = "sever")
        // The message is posted before sign-in, so the thread already exists when the messages
        // list first loads.
        synchronized(server.store) { market.post(order, "yug", 3, "Фото кузова пришлю вечером") }
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        compose.onNodeWithText("Сообщения").performClick()
        // A thread row combines the order number with the listing's title.
        waitForText("Заказ M-0001 · Toyota Camry 2018, двигатель 2AR")
        compose.onNodeWithText("Заказ M-0001 · Toyota Camry 2018, двигатель 2AR").performClick()
        waitForText("Реквизиты")
        waitForText("Фото кузова пришлю вечером")
        // Opening the thread marks the seller's only message read in the store.
        compose.waitUntil(10_000) { market.messages.single().read }
    }
}
