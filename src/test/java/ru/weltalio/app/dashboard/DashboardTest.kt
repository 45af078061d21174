/*
 * Drives the home screen through Compose UI tests against the test server's in-memory store. Each
 * test seeds records under a lock on server.store, signs in, reaches the home through the «Склад»
 * tab and then checks one feature: stats, news, search, tiles or the today card. The helpers
 * openHome, tap and back end on waitForIdle, so the next lookup sees a settled tree. Most seeding
 * happens before signInAndWait, so the first load already includes it; the search test adds its
 * product after the home is open, since only the lookup needs it.
 */
package ru.weltalio.app.dashboard

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.standin.DealLine
import ru.weltalio.standin.DealRecord
import ru.weltalio.standin.ReceiptRecord
import ru.weltalio.app.features.dashboard.TodayPrefs
import androidx.test.core.app.ApplicationProvider

class DashboardTest : AppTest() {
    /**
     * Several nodes can read «Склад», so the first is clicked. The «Склад и документы» heading
     * marks the home as shown.
     */
    private fun openHome() {
        compose.onAllNodesWithText("Склад")[0].performClick()
        waitForText("Склад и документы")
        compose.waitForIdle()
    }

    /**
     * Waiting for the text first keeps the lookup from failing on a tile that is still loading.
     */
    private fun tap(text: String) {
        waitForText(text)
        // The tile's own click, wherever the home has moved it meanwhile.
        compose.onAllNodesWithText(text)[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Presses system back through the activity's dispatcher on the UI thread, the same path a back
     * gesture takes, instead of tapping any on-screen arrow.
     */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Adds one in_work deal with a single line priced at amount, paid in full, with source 1, and
     * records an income document of the same amount under the same number. For id 7 the number is
     * S-00007. The whole insert runs under the store's lock, so a reader never sees a half-added
     * deal.
     */
    private fun paidDealToday(amount: String) = synchronized(server.store) {
        val data = server.store.deals
        val id = data.nextId()
        data.deals += DealRecord(id, "sever", "S-%05d".format(id), "Игорь", "+79160000000",
            listOf(DealLine("Фара", 1, data.nextLineId(), null, BigDecimal(amount)))).apply {
            state = "in_work"; paid = BigDecimal(amount); source = 1
        }
        server.store.documents.record("sever", "income", 1, "S-%05d".format(id), "deal", null, BigDecimal(amount), "")
    }

    @Test
    fun homeShowsTheStatsFromTheServerAndKeepsThemForTheWidget() {
        // Three products, one of them reserved, so two are expected in sale and one reserved.
        synchronized(server.store) {
            server.store.products.add("sever", "Фара левая")
            server.store.products.add("sever", "Стартер")
            server.store.products.add("sever", "Колодки") { status = "reserved" }
        }
        paidDealToday("1500")
        signInAndWait()
        openHome()
        // load() can be null before the home has saved any stats; the safe calls keep the wait
        // polling instead of throwing, for up to 20 seconds.
        compose.waitUntil(20_000) { SharedStatsStore.load()?.stats?.productsInSale == 2 }
        val stats = SharedStatsStore.load()!!.stats
        assertEquals(1, stats.reservedCount)
        assertEquals(1, stats.dealsTodayCount)
        // Revenue comes back as a string with two decimals, so the deal of 1500 is checked as
        // "1500.00".
        assertEquals("1500.00", stats.dealsTodayRevenue)
        // The widget copy alone is not enough: the screen must also show the «в продаже» label.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("в продаже").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newsCardOpensTheArticle() {
        signInAndWait()
        // Nothing is seeded here, so the news headline tapped below has to be among the store's
        // default contents.
        openHome()
        tap("Новая касса на складе")
        waitForText("18 мая 2026")
        waitForText("С понедельника оплату принимает вторая касса у выдачи.")
    }

    @Test
    fun searchByNumberShowsTheLookupResult() {
        signInAndWait()
        openHome()
        // The product only needs to exist by the time of the lookup, so it is added after the home
        // is open.
        val product = synchronized(server.store) { server.store.products.add("sever", "Стартер Октавия") }
        // The first node that accepts text input is the search field. Typing the number and firing
        // the IME action submits the search.
        val field = compose.onAllNodes(hasSetTextAction())[0]
        field.performTextInput(product.number)
        field.performImeAction()
        waitForText("Стартер Октавия")
    }

    @Test
    fun analyticsTileShowsRevenueByChannelFromThePaidDeals() {
        paidDealToday("2400")
        signInAndWait()
        openHome()
        tap("Аналитика")
        // The single paid deal of 2400 makes the period show one payment.
        waitForText("1 платежей за период")
        waitForText("Авито")
        // Switching to the «Звонки» channel only has to succeed; nothing is asserted after it.
        compose.onNodeWithText("Звонки").performClick()
        compose.waitForIdle()
    }

    @Test
    fun everyTileOpensItsSectionAndBackReturnsHome() {
        // The owner has every right and the company shows every phone section.
        signInAndWait()
        openHome()
        // The eight tiles are visited in turn, and each one must leave the home and come back.
        for (tile in listOf("Товары", "Сделки", "Продажи", "Логистика", "Поступления", "Платежи", "Аналитика", "Маркет")) {
            tap(tile)
            // Leaving the home is detected by its heading disappearing, not by any section's own
            // title.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Склад и документы").fetchSemanticsNodes().isEmpty() }
            back()
            waitForText("Склад и документы")
        }
    }

    @Test
    fun todayCardCountsTheDraftReceipts() {
        synchronized(server.store) {
            // One receipt is seeded directly, so the counter below expects 1.
            server.store.receipts.receipts += ReceiptRecord(1, "sever", "R-1", "2026-05-20", 1, null, null, "", "", 1)
        }
        // The today card is set to show draft receipts before sign-in. commit() writes
        // synchronously, so the value is in place when the home first reads it.
        TodayPrefs.prefs(ApplicationProvider.getApplicationContext()).edit().putString(TodayPrefs.KEY_CARDS, "receiptDrafts").commit()
        signInAndWait()
        openHome()
        waitForText("к приёмке")
        // This matches any node reading "1", so it passes once the count appears next to «к
        // приёмке».
        waitForText("1")
    }
}
