/*
 * Checks the buyer's showcase reached from MarketHomeScreen: the hub's unread badge, narrowing by
 * seller chip, search text and the kits or goods segment, expanding a good, paging, and a
 * listing's media download and booking. openShowcase signs in, enters the home screen, opens
 * "Витрина" and waits for the Camry listing, so each test that uses it starts on a loaded first
 * page. Tests that need more state seed server.store.market under synchronized(server.store)
 * before the screen opens.
 */
package ru.weltalio.app.market

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.market.MarketHomeScreen
import ru.weltalio.standin.MarketListing

class MarketShowcaseTest : AppTest() {
    private val camry = "Toyota Camry 2018, двигатель 2AR"
    private val xTrail = "Nissan X-Trail T32, вариатор"
    private val mazda = "Mazda CX-5 KE, комплект"

    private fun openShowcase() {
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        compose.onNodeWithText("Витрина").performClick()
        waitForText(camry)
    }

    @Test
    fun hubShowsTheUnreadBadgeAndOpensTheShowcase() {
        synchronized(server.store) {
            val market = server.store.market
            // An order on listing 101 in which sever buys from yug gives the two companies a chat.
            val order = ru.weltalio.standin.MarketOrder(1, 101, "sever", "yug", "650000", "")
            market.orders += order
            // yug's message is unread on sever's side, which is what the hub's badge counts.
            market.post(order, "yug", 3, "Комплект ещё у нас")
        }
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        waitForText("Сообщения")
        // The badge shows the count of the single unread message.
        waitForText("1")
        compose.onNodeWithText("Витрина").performClick()
        waitForText(camry)
    }

    @Test
    fun searchSellerChipsAndGoodsNarrowTheShowcase() {
        openShowcase()
        waitForText(mazda)
        // The chip label pairs the seller's name with a count of its listings.
        waitForText("Авторазбор Юг · 2")
        compose.onNodeWithText("Авторазбор Юг · 2").performClick()
        // The chip keeps only that seller's listings, so the Mazda listing drops out.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(mazda).fetchSemanticsNodes().isEmpty() }
        // The lowercase query is expected to match "X-Trail", and the Camry drops out.
        compose.onNode(hasSetTextAction()).performTextInput("x-trail")
        compose.waitUntil(10_000) { compose.onAllNodesWithText(camry).fetchSemanticsNodes().isEmpty() }
        waitForText(xTrail)

        compose.onNodeWithText("Товары").performClick()
        // performTextInput("") adds nothing, so the query stays "x-trail" and no good matches it.
        compose.onNode(hasSetTextAction()).performTextInput("")
        waitForText("Товаров не нашлось")
        compose.onNodeWithText("Комплекты").performClick()
        // Switching back to kits keeps the filters, so the X-Trail shows again.
        waitForText(xTrail)
    }

    @Test
    fun goodsSegmentExpandsAGood() {
        openShowcase()
        compose.onNodeWithText("Товары").performClick()
        waitForText("Фара левая Camry V50")
        // The description stays hidden until the good is tapped.
        compose.onAllNodesWithText("Оригинал, без сколов.").assertCountEquals(0)
        compose.onNodeWithText("Фара левая Camry V50").performClick()
        waitForText("Оригинал, без сколов.")
    }

    @Test
    fun scrollingDownLoadsTheNextPage() {
        // Twenty-five more active yug listings, ids 300 to 324, so the showcase holds more than
        // one page.
        synchronized(server.store) {
            (0 until 25).forEach { n ->
                server.store.market.listings += MarketListing("yug", buildJsonObject {
                    put("id", 300 + n); put("title", "Лот ${300 + n}"); put("status", "active"); put("price", JsonPrimitive("1000"))
                })
            }
        }
        openShowcase()
        // The lazy list is the scrollable node that holds the "Лот" rows.
        val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Лот", substring = true)))
        // Scrolling to index 19 nears the end of what is loaded, which the test expects to fetch
        // the next page.
        list.performScrollToIndex(19)
        // The scroll fails until "Лот 324", the last seeded lot, is in the list, so it is retried
        // for up to 10 s.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Лот 324")) }.isSuccess }
    }

    @Test
    fun bookingAListingSendsTheOrderRequest() {
        openShowcase()
        compose.onNodeWithText(camry).performClick()
        // The detail screen has loaded once the listing's VIN is shown.
        waitForText("XW7BF4FK00S101101")
        // The listing's media: a photo and a video, each savable and all at once.
        waitForText("Скачать всё — 2")
        compose.onNodeWithText("Скачать всё — 2").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            // The toast names both destinations: the photo goes to images and the video to movies.
            ShadowToast.getTextOfLatestToast() == "Сохранено 2 в «Изображения/Weltalio» и «Фильмы/Weltalio»"
        }
        compose.onNodeWithText("Забронировать").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Комментарий")).performScrollTo().performTextInput("Заберу в субботу")
        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        // The new order gets id 1, shown as M-0001.
        waitForText("Заявка M-0001 отправлена продавцу. Статус — в разделе «Сделки».")
        compose.onAllNodesWithText("Забронировать").assertCountEquals(0)
        val order = server.store.market.orders.single()
        // The stored order carries the listing, both companies and the typed comment.
        assertEquals(listOf(101, "sever", "yug", "Заберу в субботу"), listOf(order.listing, order.buyer, order.seller, order.comment))
    }

    @Test
    fun ownAndReservedListingsOfferNoBooking() {
        synchronized(server.store) {
            // An existing order on listing 102 marks that listing reserved.
            server.store.market.orders += ru.weltalio.standin.MarketOrder(1, 102, "yug", "yug", "480000", "")
        }
        openShowcase()
        compose.onNodeWithText(mazda).performClick()
        waitForText("3 100 000 ¥")
        // No booking button appears on the opened listing.
        compose.onAllNodesWithText("Забронировать").assertCountEquals(0)
    }
}
