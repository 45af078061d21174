/*
 * Exercises the seller sections of MarketHomeScreen: customers, supplies, sales, analytics, own
 * goods, payments, access levels and settings. Each test fills forms in the UI and checks the
 * records in server.store.market. Seed helpers build MarketListing("sever", fields) objects from
 * JSON and append them under synchronized(server.store). kit writes status, customer and supply
 * fields, and payment writes amounts in roubles; the sections compute debts, sales and margins
 * from these. openSection, type, choose, scrollTo and waitFormClosed are the shared UI steps. Two
 * tests make the server refuse a save to check that the form shows the error and keeps its input.
 */
package ru.weltalio.app.market

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.market.MarketHomeScreen
import ru.weltalio.app.features.market.MarketLabels
import ru.weltalio.standin.MarketListing

class MarketSellerTest : AppTest() {
    /**
     * A getter, so each use reads the current server.store.market.
     */
    private val market get() = server.store.market

    /**
     * With signIn false, the section is opened from a home screen that is already shown, for
     * example after pressing back.
     */
    private fun openSection(title: String, signIn: Boolean = true) {
        if (signIn) {
            signInAndWait()
            enter { MarketHomeScreen(container) {} }
        }
        // The section title may be below the visible part of the home screen, so it is scrolled to
        // first.
        compose.onNodeWithText(title).performScrollTo().performClick()
    }

    /**
     * The field is matched by its label text. performTextReplacement replaces any value already
     * loaded, so the same call works for new and edited records.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /** Opens the picker labelled [label] and takes [option] from its menu. */
    private fun choose(label: String, option: String) {
        compose.onNodeWithText(label).performScrollTo().performClick()
        waitForText(option)
        // Once the menu is open, the option text can match more than one node, and the test taps
        // the last of them.
        compose.onAllNodesWithText(option).onLast().performClick()
    }

    /** The section's form shows over its list: waits until it has closed. */
    private fun waitFormClosed() = compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the container with a scroll-to-node action until a node with the text is composed,
     * which reaches rows of a lazy list that are not yet on screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * Appends under the store lock and returns the new record, so callers can use its id.
     */
    private fun record(list: MutableList<MarketListing>, fields: JsonObject) =
        synchronized(server.store) { MarketListing("sever", fields).also { list += it } }

    /**
     * The id is the list size plus one, so customers seeded one after another get ids 1, 2 and so
     * on. The fixed phone number is what the sales rows show beside the name.
     */
    private fun customer(name: String) = record(market.customers, buildJsonObject {
        put("id", market.customers.size + 1); put("name", name); put("kind", "person"); put("phone", "+79110002233")
    })

    /**
     * A customer id makes the kit sold, with a sold date; without one the kit is active. extra
     * adds any further string fields, such as costs for analytics.
     */
    private fun kit(id: Int, title: String, price: String, customer: Int? = null, supply: Int? = null, extra: Map<String, String> = emptyMap()) =
        record(market.listings, buildJsonObject {
            put("id", id); put("title", title); put("price", price); put("status", if (customer != null) "sold" else "active")
            customer?.let { put("customer", it); put("sold_date", "2026-12-01") }
            supply?.let { put("supply", it) }
            extra.forEach { (k, v) -> put(k, v) }
        })

    /**
     * Payments are in RUB at rate 1, so amount_rub equals amount.
     */
    private fun payment(listing: Int, amount: String) = record(market.payments, buildJsonObject {
        put("id", market.payments.size + 1); put("listing", listing); put("date", "2026-12-05")
        put("amount", amount); put("currency", "RUB"); put("rate", "1"); put("amount_rub", amount)
    })

    @Test
    fun customersAreCreatedEditedAndDeletedAndShowTheirLedger() {
        openSection("Покупатели")
        compose.onNodeWithText("Новый покупатель").performClick()
        // Choosing "Компания" sets the kind that is checked as "company" below.
        compose.onNodeWithText("Компания").performClick()
        type("Имя", "ООО Ромашка")
        type("Телефон", "+79110002233")
        compose.onNodeWithText("Сохранить").performClick()
        // The test waits for the server record before reading its id.
        compose.waitUntil(10_000) { market.customers.size == 1 }
        val id = market.customers.single().id
        assertEquals("company", market.customers.single().text("kind"))
        kit(301, "Honda Fit GE6", "500000", customer = id)
        payment(301, "200000")

        waitFormClosed()
        waitForText("ООО Ромашка")
        compose.onNodeWithText("ООО Ромашка").performClick()
        waitForText("Honda Fit GE6")
        // 300000 is the kit's 500000 price less the 200000 payment, shown in the customer's
        // ledger.
        waitForText(MarketLabels.price("300000"))
        waitForText("+79110002233")
        scrollTo("Изменить")
        compose.onNodeWithText("Изменить").performClick()
        type("Имя", "ООО Ромашка-2")
        // While the record is gone from the server, the refusal shows in the form, which keeps the typed name.
        val record = synchronized(server.store) { market.customers.single().also { market.customers -= it } }
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) {
            // hasAnyAncestor(hasScrollAction()) limits the match to text inside the scrolling
            // form.
            compose.onAllNodes(hasText("Не найдено.") and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasSetTextAction() and hasText("ООО Ромашка-2")).assertExists()
        // With the record back in place, the second save goes through and the form closes.
        synchronized(server.store) { market.customers += record }
        compose.onNodeWithText("Сохранить").performClick()
        waitFormClosed()
        waitForText("ООО Ромашка-2")
        compose.onNodeWithText("ООО Ромашка-2").performClick()
        waitForText("Honda Fit GE6")
        scrollTo("Удалить")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Да, удалить").performClick()
        compose.waitUntil(10_000) { market.customers.isEmpty() }
        waitForText("Покупателей нет")
    }

    @Test
    fun aKitSoldToACustomerShowsInTheSalesAndTheirSummary() {
        val c = customer("Иван Петров")
        kit(301, "Honda Fit GE6", "250000")
        // This kit is already sold to the customer, so after the first kit is sold too the
        // customer has two sales.
        kit(302, "Mazda 6 GJ", "500000", customer = c.id)
        openSection("Поставки")
        compose.onNodeWithText("Все комплекты").performClick()
        waitForText("Honda Fit GE6")
        compose.onNodeWithText("Honda Fit GE6").performClick()
        choose("Статус", "Продан")
        choose("Покупатель", "Иван Петров")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // The test polls the server's kit 301 until its status is "sold".
        compose.waitUntil(10_000) { market.listings.single { it.id == 301 }.text("status") == "sold" }

        waitForText("Новый комплект")
        // Two back presses, each dispatched on the UI thread and followed by an idle wait, return
        // to the home screen, so the next section opens without signing in again.
        repeat(2) { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        openSection("Продажи", signIn = false)
        // Two kits are sold, for 250000 + 500000 = 750000.
        waitForText("Продано: 2")
        waitForText("На сумму ${MarketLabels.price("750000")}")
        // Both sales rows show the customer's name and phone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Иван Петров · +79110002233").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun supplyAnalyticsSumTheSuppliesKits() {
        record(market.supplies, buildJsonObject { put("id", 1); put("name", "Контейнер 7") })
        // Kit 301 is sold and in supply 1, and it carries the cost fields behind the figures in
        // the comment below.
        kit(301, "Honda Fit GE6", "500000", customer = 9, supply = 1, extra = mapOf("japan_total_price" to "400000", "delivery_moscow" to "50000"))
        kit(302, "Mazda 6 GJ", "300000", supply = 1, extra = mapOf("expenses_moscow" to "10000"))
        // Kit 303 has no supply, so its sale must not count toward "Контейнер 7".
        kit(303, "Без поставки", "100000", customer = 9)
        openSection("Аналитика")
        waitForText("Контейнер 7")
        assertEquals(2, compose.onAllNodesWithText("2 · 1 · 1").fetchSemanticsNodes().size)
        // Себестоимость: 400 000 ¥ × 0,62 + 50 000 + 10 000 = 308 000 ₽; маржа 500 000 − 308 000.
        waitForText(MarketLabels.price("308000"))
        assertTrue(compose.onAllNodesWithText(MarketLabels.price("192000")).fetchSemanticsNodes().size == 2)
    }

    @Test
    fun productsAreCreatedWithAnImageEditedAndDeleted() {
        openSection("Мои товары")
        compose.onNodeWithText("Новый товар").performClick()
        type("Название", "Фара левая")
        type("Цена", "18000")
        // An 8×8 PNG built in memory is written to a cache file and returned as the picked photo.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        compose.onNodeWithText("Выбрать фото").performClick()
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            // The file lies in the activity's cache directory, and its Uri is the picker's answer
            // to the launched intent.
            val uri = Uri.fromFile(File(compose.activity.cacheDir, "фара.png").apply { writeBytes(png) })
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("Фото выбрано")
        compose.onNodeWithText("Сохранить").performClick()
        waitFormClosed()
        waitForText("Фара левая")
        // The seller's own product is the only good of company sever.
        val product = market.goods.single { it.company == "sever" }
        assertTrue(product.text("image_url").isNotEmpty())
        // The price typed as "18000" is stored as "18000.0".
        assertEquals("18000.0", product.text("price"))

        compose.onNodeWithText("Фара левая").performClick()
        type("Название", "Фара правая")
        compose.onNodeWithText("Сохранить").performClick()
        waitFormClosed()
        waitForText("Фара правая")
        compose.onNodeWithText("Фара правая").performClick()
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        compose.onNodeWithText("Да, удалить").performClick()
        // Deletion is confirmed once no good of company sever remains.
        compose.waitUntil(10_000) { market.goods.none { it.company == "sever" } }
    }

    @Test
    fun aPaymentLowersTheDebtAndItsDeletionRaisesItAgain() {
        val c = customer("Иван Петров")
        kit(301, "Honda Fit GE6", "500000", customer = c.id)
        openSection("Платежи")
        // Before any payment, the debt equals the sold kit's price.
        waitForText("Долг: ${MarketLabels.price("500000")}")
        compose.onNodeWithText("Добавить платёж").performClick()
        choose("Комплект", "Honda Fit GE6")
        // A refused payment's message shows in the form, over which the page's banner is hidden.
        type("Сумма", "0")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Укажите сумму больше нуля.") and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        }
        type("Сумма", "200000")
        type("Комментарий", "Предоплата")
        compose.onNodeWithText("Сохранить").performClick()
        // 500000 − 200000 leaves a debt of 300000.
        waitForText("Долг: ${MarketLabels.price("300000")}")
        assertEquals("200000", market.payments.single().text("amount_rub"))
        scrollTo("Предоплата")
        waitForText("Предоплата")
        // Deleting the payment row needs no confirmation here, and the debt returns to the full
        // price.
        compose.onNodeWithText("Удалить").performClick()
        waitForText("Долг: ${MarketLabels.price("500000")}")
        assertTrue(market.payments.isEmpty())
    }

    @Test
    fun accessLevelsAreCreatedGivenMemberCompaniesAndDeleted() {
        openSection("Уровни доступа")
        type("Новый уровень", "Оптовики")
        compose.onNodeWithText("Создать").performClick()
        // A new level starts with no companies, kits or goods.
        waitForText("Компаний 0 · комплектов 0 · товаров 0")
        compose.onNodeWithText("Оптовики").performClick()
        // The search narrows the company list to the one to add.
        type("Поиск компании", "Юг")
        waitForText("Авторазбор Юг")
        compose.onNodeWithText("Авторазбор Юг").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Компаний 1 · комплектов 0 · товаров 0")
        // member_ids holds the chosen company's id as a JSON array; the check expects "2" for
        // Авторазбор Юг.
        assertEquals("2", market.levels.single().fields["member_ids"]!!.jsonArray.single().jsonPrimitive.content)
        compose.onNodeWithText("Оптовики").performClick()
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        compose.onNodeWithText("Да, удалить").performClick()
        waitForText("Уровней нет")
        assertTrue(market.levels.isEmpty())
    }

    @Test
    fun settingsKeepACustomCurrencyRate() {
        openSection("Настройки")
        // Before a custom rate is set, the central-bank rate and the rate in effect are both 92.5.
        waitForText("ЦБ: 92.5 · действует: 92.5")
        // The rate is typed with a decimal comma, and the store keeps it as "95.5".
        type("Свой курс USD", "95,5")
        scrollTo("Сохранить курсы")
        compose.onNodeWithText("Сохранить курсы").performClick()
        waitForText("Курсы сохранены")
        // scrollTo fails until the label shows the new effective rate, so runCatching turns it
        // into a retried check for up to 20 s.
        compose.waitUntil(20_000) { runCatching { scrollTo("ЦБ: 92.5 · действует: 95.5") }.isSuccess }
        // custom_rates is a JSON object in sever's profile, keyed by currency code.
        assertEquals("95.5", market.profiles.getValue("sever")["custom_rates"]!!.jsonObject["USD"]!!.jsonPrimitive.content)
    }
}
