/*
 * Covers the returns, transfers and payments sections, each opened directly with enter instead of
 * through the home. Data reaches the store in two ways: seeded under the store's lock, or created
 * through the app's own API objects with runBlocking after signInAndWait. Each test then steps
 * through the section's UI and reads the resulting documents and product states back from
 * server.store.
 */
package ru.weltalio.app.documents

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.deals.DealDetailApi
import ru.weltalio.app.features.documents.PaymentsSection
import ru.weltalio.app.features.documents.ReturnsApi
import ru.weltalio.app.features.documents.ReturnsSection
import ru.weltalio.app.features.documents.TransfersSection
import ru.weltalio.standin.Customer
import ru.weltalio.standin.DealLine
import ru.weltalio.standin.DealRecord

class DocumentsTest : AppTest() {

    /** An issued deal (test-side data) selling one product of the product store, sold out of stock. */
    private fun issuedDeal(price: String = "8500"): DealRecord = synchronized(server.store) {
        val deals = server.store.deals
        // The product starts as sold. The same price string sets both the product and the deal
        // line, defaulting to 8500.
        val p = server.store.products.add("sever", "Фара левая Camry") { status = "sold"; this.price = price }
        val c = Customer(deals.customers.size + 1, "sever", "Игорь Петров", "+79161112233").also { deals.customers += it }
        val id = deals.nextId()
        DealRecord(id, "sever", "S-%05d".format(id), c.name, c.phone, listOf(DealLine(p.name, 1, deals.nextLineId(), p.id, BigDecimal(price))))
            .also { it.customer = c.id; it.state = "delivered"; it.warehouse = 1; deals.deals += it }
    }

    /**
     * It neither waits nor scrolls. When nothing matches, the index is −1 and the lookup fails, so
     * callers wait for the text first where it may still be loading.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    @Test
    fun returnMadeFromAnIssuedDealIsPostedWithARefundCashRegister() {
        val deal = issuedDeal()
        signInAndWait()
        // The return is created through ReturnsApi before the section opens, so the list shows it
        // on entry.
        runBlocking { ReturnsApi.create(container.apiClient, deal.id, listOf(deal.lines[0].product!!)) }
        enter { ReturnsSection(container, onBack = {}) }
        waitForText("Игорь Петров")
        // Amounts show with a space as thousands separator and the ruble sign.
        waitForText("8 500 ₽")
        compose.onNodeWithText("Игорь Петров").performClick()
        waitForText("Провести возврат")
        click("Провести возврат")
        waitForText("Без кассы")
        // The sheet loads the cash registers when it opens: the picker lists them once they are in.
        Thread.sleep(1_500)
        compose.waitForIdle()
        click("Без кассы")
        waitForText("Касса · Наличные")
        click("Касса · Наличные")
        waitForText("Провести")
        click("Провести")
        waitForText("Проведён")
        val product = server.store.products.products.single { it.name == "Фара левая Camry" }
        // Posting the return brings the sold product back to posted and records one refund payment
        // of 8500.
        assertEquals("posted", product.status)
        val refund = server.store.documents.payments.single()
        assertEquals("refund" to BigDecimal("8500"), refund.kind to refund.amount)
        // The return points to that refund payment and lists the product's number as its single
        // line.
        assertEquals(refund.id, server.store.documents.returns.single().refundPayment)
        assertEquals(product.number, server.store.documents.returns.single().lines.single().number)
    }

    @Test
    fun transferStepsThroughItsStatesUntilReceivedAndOpensAProduct() {
        // A transfer from warehouse 1 to warehouse 2 with two lines. addTransfer is also given the
        // products store.
        val transfer = Json.parseToJsonElement("""{"company": "sever", "doc_number": "ПМ-00001", "doc_date": "2026-05-18", "from_warehouse": 1, "to_warehouse": 2, "to_warehouse_name": "Магазин на Ленина", "courier_info": "Газель, Сергей", "comment": "", "lines": [{"name": "Фара левая Camry 40", "price": "8500"}, {"name": "Стартер Octavia", "price": "4200"}]}""").jsonObject
        synchronized(server.store) { server.store.documents.addTransfer(transfer, server.store.products) }
        signInAndWait()
        enter { TransfersSection(container, onBack = {}) }
        waitForText("Основной склад → Магазин на Ленина")
        compose.onNodeWithText("Основной склад → Магазин на Ленина").performClick()
        // The four steps are pressed in order, and each button is awaited before it is clicked.
        for (step in listOf("Начать сборку", "Готово к отправке", "Отправить", "Принять на складе")) {
            waitForText(step)
            click(step)
        }
        waitForText("Принято")
        // The filter excludes only the exact name «Фара левая Camry», so products named after the
        // transfer lines are all checked for warehouse 2.
        compose.waitUntil(10_000) { synchronized(server.store) { server.store.products.products.filter { it.name != "Фара левая Camry" }.all { it.warehouse == 2 } } }
        compose.onNodeWithText("Фара левая Camry 40").performScrollTo().performClick()
        // Opening a line shows its product with a quantity of 1.
        waitForText("Количество: 1 шт")
    }

    @Test
    fun paymentsListTheDealsAndReturnsRecordsByDayWithKindFilterAndSummary() {
        val deal = issuedDeal("3000")
        val unpaid = issuedDeal("1200").also { it.state = "awaiting_payment" }
        // This test signs in with a second account instead of the default one.
        signInAndWait("79003330033", "Kassa-2024")
        runBlocking {
            // A payment of 1200 with a comment goes to the unpaid deal. Then a return of the 3000
            // deal is created and posted through the API.
            DealDetailApi.registerPayment(container.apiClient, unpaid.id, 2, "1200", "Предоплата за фару")
            val r = ReturnsApi.create(container.apiClient, deal.id, listOf(deal.lines[0].product!!))
            ReturnsApi.post(container.apiClient, r.id, 1)
        }
        enter { PaymentsSection(container, onBack = {}) }
        waitForText("Сегодня")
        waitForText("+1 200 ₽")
        waitForText("−3 000 ₽")
        // −1 800 ₽ equals the two records summed: 1 200 − 3 000.
        waitForText("−1 800 ₽")
        // The «Возврат» kind filter hides the income and keeps the return ВЗ-00001.
        click("Возврат")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("+1 200 ₽").fetchSemanticsNodes().isEmpty() }
        waitForText("ВЗ-00001")
        click("Все")
        waitForText("+1 200 ₽")
        // Searching «Терминал» hides the refund and leaves one payment in the summary.
        compose.onNode(hasSetTextAction()).performTextInput("Терминал")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("−3 000 ₽").fetchSemanticsNodes().isEmpty() }
        waitForText("Платежей: 1")
        // The comment typed with the payment finds it too.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        waitForText("−3 000 ₽")
        // The lowercase query matches the capitalised comment, so the search ignores case.
        compose.onNode(hasSetTextAction()).performTextReplacement("предоплата")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("−3 000 ₽").fetchSemanticsNodes().isEmpty() }
        waitForText("+1 200 ₽")
    }
}
