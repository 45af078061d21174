/*
 * Exercises the deals section end to end against the test server's store. Each test seeds deals,
 * customers or products under the store's lock, works through the list or a deal card in the UI,
 * and then polls the store with waitUntil until the server has applied each change. seedDeal and
 * deal are the shared way into and out of the store; both lock server.store, so a read never meets
 * a half-written record. openDeal signs in, so it has to be the first UI step of a test that uses
 * it.
 */
package ru.weltalio.app.deals

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.products.openCard
import ru.weltalio.app.products.product
import ru.weltalio.app.products.waitForPart
import ru.weltalio.standin.Customer
import ru.weltalio.standin.DealLine
import ru.weltalio.standin.DealRecord

class DealsTest : AppTest() {
    /**
     * A getter, so every read goes through the current server's store.
     */
    private val data get() = server.store.deals

    /** A deal in the stand-in (test-side data): a customer and one line of [price]. */
    private fun seedDeal(customerName: String, price: String = "1000", company: String = "sever", state: String = "draft"): DealRecord =
        synchronized(server.store) {
            // Id and phone come from the customer count. With two customers already stored, the
            // new one gets id 3 and a phone ending in 2, so seeded customers stay distinct.
            val c = Customer(data.customers.size + 1, company, customerName, "+7900000000${data.customers.size}")
            data.customers += c
            // Every seeded deal gets its own freshly added product, even when several deals share
            // a name.
            val product = data.addProduct(company, "Фара левая", price)
            val id = data.nextId()
            DealRecord(id, company, "S-%05d".format(id), c.name, c.phone, listOf(DealLine(product.name, 1, data.nextLineId(), product.id, BigDecimal(price))))
                .also { it.customer = c.id; it.state = state; data.deals += it }
        }

    /**
     * first() throws when no deal has the id, so a bad id fails the test at once.
     */
    private fun deal(id: Int) = synchronized(server.store) { data.deals.first { it.id == id } }

    /** Taps the last node showing [text] (a field's button comes after the field's label). */
    private fun click(text: String) = waitForText(text).let { compose.onAllNodes(hasText(text)).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick() }

    /**
     * The card counts as open once «Оплата» shows.
     */
    private fun openDeal(d: DealRecord) {
        signInAndWait()
        waitForText("Сделки")
        compose.onNodeWithText("Сделки").performClick()
        waitForText(d.number)
        // The row's own click, wherever the list has moved it meanwhile (the day header comes with the answer).
        compose.onNodeWithText(d.number).performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Оплата")
    }

    @Test
    fun listSearchesFiltersByGroupAndOpensADeal() {
        val igor = seedDeal("Игорь")
        val marina = seedDeal("Марина", state = "delivered")
        // This deal belongs to a second company, so the list must not show it.
        val other = seedDeal("Чужой", company = "yug")
        signInAndWait()
        waitForText("Сделки")
        compose.onNodeWithText("Сделки").performClick()
        waitForText(igor.number)
        waitForText(marina.number)
        compose.onAllNodesWithText(other.number).fetchSemanticsNodes().let { assertEquals(0, it.size) }

        // A search by customer name hides the other customer's deal, and clearing the field brings
        // it back.
        compose.onNode(hasSetTextAction()).performTextReplacement("Игорь")
        compose.waitUntil(5_000) { compose.onAllNodesWithText(marina.number).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        waitForText(marina.number)
        // The «Выданы» group keeps only the delivered deal.
        compose.onNodeWithText("Выданы").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(igor.number).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(marina.number).performClick()
        waitForText("Марина")
    }

    @Test
    fun theListLoadsItsNextPage() {
        // Pages of 30, newest first: the oldest deal comes on the second page. A day each, but the
        // six oldest share one: the first page ends on that day and the second adds to it.
        val deals = List(35) { seedDeal("Клиент $it") }
        // Deal i is dated 35 − max(i, 5) days back. So i = 0..5 all fall 30 days back, i = 6 falls
        // 29 days back, and i = 34 falls one day back. deals.last() is therefore the newest and
        // deals.first() the oldest.
        synchronized(server.store) { deals.forEachIndexed { i, d -> d.date = LocalDate.now().minusDays(35L - maxOf(i, 5)).toString() } }
        signInAndWait()
        waitForText("Сделки")
        compose.onNodeWithText("Сделки").performClick()
        // The newest deal heads the first page.
        waitForText(deals.last().number)
        // Reaching the end of the first page asks for the next. The stand-in is held meanwhile, so
        // its answer comes after the list has drawn again, as over a real network.
        synchronized(server.store) {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
            compose.waitForIdle()
        }
        // The oldest deal appearing proves the second page arrived. The check after it fails if
        // the list showed its load error while paging.
        waitForText(deals.first().number)
        assertEquals(0, compose.onAllNodesWithText("Что-то пошло не так. Попробуйте ещё раз.").fetchSemanticsNodes().size)
    }

    @Test
    fun cardHoldsTheDealWhileOpenAndShowsAnotherHolder() {
        val d = seedDeal("Игорь")
        openDeal(d)
        // Opening the card makes the server record user 1 as holder, and leaving through «Назад»
        // clears the hold back to null.
        compose.waitUntil(5_000) { deal(d.id).heldBy == 1 }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { deal(d.id).heldBy == null }

        // User 3 now holds the deal, so reopening it shows the holder banner and no «Взять в
        // работу» action.
        synchronized(server.store) { deal(d.id).heldBy = 3 }
        compose.onNodeWithText(d.number).performClick()
        waitForText("Сделку сейчас ведёт Ольга Продажина — карточка только для просмотра.")
        assertEquals(0, compose.onAllNodesWithText("Взять в работу").fetchSemanticsNodes().size)
    }

    @Test
    fun statesMoveFromDraftToDeliveredWithRevertAndCancel() {
        val d = seedDeal("Игорь")
        openDeal(d)
        // Every step is confirmed in the store, not only on screen, before the next click.
        click("Взять в работу")
        compose.waitUntil(5_000) { deal(d.id).state == "in_work" }
        click("Резерв")
        compose.onNodeWithText("Зарезервировать").performClick()
        compose.waitUntil(5_000) { deal(d.id).state == "reserved" }
        waitForText("В резерве")
        // Unpaid: marking ready asks for the reason to hand over without payment.
        click("Готово к выдаче")
        waitForText("Выдать без полной оплаты")
        // The dialog is confirmed without picking a reason, and the store then holds cash_offline
        // as the skip reason.
        compose.onAllNodesWithText("Готово к выдаче")[0].performClick()
        compose.waitUntil(5_000) { deal(d.id).state == "ready_to_deliver" }
        assertEquals("cash_offline", deal(d.id).skipReason)
        click("Выдать")
        compose.waitUntil(5_000) { deal(d.id).state == "delivered" }
        waitForText("Выдана")
        // Revert and cancel sit in the «Действия» menu. One revert steps delivered back to
        // ready_to_deliver, and cancel then ends the deal.
        compose.onNodeWithContentDescription("Действия").performClick()
        waitForText("Вернуть на шаг назад")
        compose.onNodeWithText("Вернуть на шаг назад").performClick()
        compose.waitUntil(5_000) { deal(d.id).state == "ready_to_deliver" }
        compose.onNodeWithContentDescription("Действия").performClick()
        waitForText("Отменить сделку")
        compose.onNodeWithText("Отменить сделку").performClick()
        compose.waitUntil(5_000) { deal(d.id).state == "cancelled" }
        waitForText("Отменена")
    }

    /**
     * The amount goes into the first text field. A non-null source is picked through the
     * «Выберите» picker, which is found in the unmerged tree. With null, «Провести» is pressed
     * with no source chosen.
     */
    private fun payment(button: String, amount: String, source: String?) {
        click(button)
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(amount)
        if (source != null) {
            compose.onNodeWithText("Выберите", useUnmergedTree = true).performClick()
            waitForText(source)
            click(source)
        }
        click("Провести")
    }

    @Test
    fun paymentsAreTakenRefundedToBalanceAndPaidFromIt() {
        val d = seedDeal("Игорь")
        openDeal(d)
        payment("Принять оплату", "600", "Касса · Наличные")
        // compareTo treats 600 and 600.00 as equal, whereas BigDecimal equals also compares scale.
        compose.waitUntil(5_000) { deal(d.id).paid.compareTo(BigDecimal(600)) == 0 }
        // A refund goes to the customer's balance unless a source is picked.
        payment("Вернуть", "200", null)
        compose.waitUntil(5_000) { deal(d.id).paid.compareTo(BigDecimal(400)) == 0 }
        // 600 paid minus a 200 refund leaves 400 paid and 200 on the balance. first() is this
        // test's only customer.
        assertEquals(0, data.customers.first().balance.compareTo(BigDecimal(200)))
        // More than the balance holds is refused with the server's reason.
        payment("С баланса", "500", null)
        // The 500 request is more than the 200 balance, so it is refused and the message shows the
        // balance.
        waitForText("На балансе клиента 200.00.")
        payment("С баланса", "200", null)
        // Paying exactly 200 from the balance restores 600 paid and empties the balance, so its
        // signum is 0.
        compose.waitUntil(5_000) { deal(d.id).paid.compareTo(BigDecimal(600)) == 0 }
        assertEquals(0, data.customers.first().balance.signum())
    }

    @Test
    fun linesAreAddedEditedAndRemoved() {
        val d = seedDeal("Игорь")
        openDeal(d)
        click("Добавить товар")
        // Fields 1 and 2 take the new product's name and price; field 0 is left as it is.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Бампер задний")
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("4500")
        compose.onNodeWithText("Создать товар").performClick()
        compose.waitUntil(5_000) { deal(d.id).lines.size == 2 }
        waitForText("Бампер задний")
        // The seeded line of 1000 plus the new 4500 gives 5500.
        assertEquals(0, deal(d.id).total.compareTo(BigDecimal(5500)))

        // Edit icons follow line order, so [1] is the added line. Lowering it to 4000 brings the
        // total to 5000.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Изменить позицию"))[1].performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("4000")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(5_000) { deal(d.id).total.compareTo(BigDecimal(5000)) == 0 }
        // [0] is the seeded line; once it is removed, only the added line is left.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Изменить позицию"))[0].performScrollTo().performClick()
        compose.onNodeWithText("Убрать из сделки").performClick()
        compose.waitUntil(5_000) { deal(d.id).lines.map { it.title } == listOf("Бампер задний") }
    }

    @Test
    fun commentCustomerAssigneeAndSourceAreSaved() {
        val d = seedDeal("Игорь")
        openDeal(d)
        click("Комментарий")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Позвонить после обеда")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(5_000) { deal(d.id).comment == "Позвонить после обеда" }

        click("Клиент")
        // Field 1 of the customer sheet takes a new customer's name; «Создать» creates that
        // customer and assigns it to the deal.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Пётр Новый")
        compose.onNodeWithText("Создать").performClick()
        compose.waitUntil(5_000) { data.customers.any { it.name == "Пётр Новый" && it.id == deal(d.id).customer } }

        click("Ответственный")
        waitForText("Ольга Продажина")
        click("Ольга Продажина")
        // The responsible user becomes id 3, and below the source becomes id 1, each confirmed in
        // the store.
        compose.waitUntil(5_000) { deal(d.id).responsible == 3 }
        click("Источник")
        waitForText("Авито")
        click("Авито")
        compose.waitUntil(5_000) { deal(d.id).source == 1 }
        waitForText("Авито")
    }

    @Test
    fun dealsAreQuickReservedFromTheProductCardAndCreatedFromTheList() {
        val p = product("Фара левая") { price = "6500" }
        signInAndWait()
        waitForText("Товары")
        compose.onNodeWithText("Товары").performClick()
        waitForText(p.name)
        compose.onAllNodesWithText(p.name)[0].performClick()
        // «Резерв» on the product card creates a reserved deal holding that product and opens the
        // deal's card.
        compose.onNodeWithText("Резерв").performClick()
        compose.waitUntil(10_000) { synchronized(server.store) { data.deals.any { d -> d.state == "reserved" && d.lines.any { it.product == p.id } } } }
        waitForText("Оплата")
        waitForText("В резерве")
        // Back on the card the deal holds the part: only «Снять резерв», which cancels the deal and frees it.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Снять резерв")
        assertEquals(0, compose.onAllNodes(hasText("Резерв") and hasClickAction()).fetchSemanticsNodes().size)
        assertEquals("reserved", p.status)
        compose.onNodeWithText("Снять резерв").performClick()
        // The confirmation's button (the dialog comes after the card).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Снять резерв").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Снять резерв")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Резерв") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // single() also checks that this one cancelled deal is the only deal, and the product is
        // back to posted.
        compose.waitUntil(10_000) { synchronized(server.store) { p.status == "posted" && data.deals.single().state == "cancelled" } }

        compose.onNodeWithText("Сделки").performClick()
        compose.onNodeWithContentDescription("Новая сделка").performClick()
        click("Выберите клиента")
        // Field [3] is where the new customer's name goes in the client picker.
        compose.onAllNodes(hasSetTextAction())[3].performTextReplacement("Пётр Новый")
        click("Создать")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Создать").fetchSemanticsNodes().isEmpty() }
        waitForText("Пётр Новый")
        // The form preselects «Основной склад», and the created deal is stored in draft state with
        // warehouse 1.
        waitForText("Основной склад")
        compose.onNodeWithText("Создать сделку").performClick()
        waitForText("Оплата")
        // Deals are appended, so last() is the deal just created.
        val created = synchronized(server.store) { data.deals.last() }
        assertEquals("draft", created.state)
        assertEquals(1, created.warehouse)
        assertEquals("Пётр Новый", data.customers.first { it.id == created.customer }.name)
    }

    @Test
    fun shipmentPhotosAreUploadedFromTheGallery() {
        val d = seedDeal("Игорь")
        openDeal(d)
        // A small 40×30 JPEG in a temp file acts as the picked image.
        val file = File.createTempFile("shot", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        click("Добавить")
        compose.waitForIdle()
        // Robolectric keeps the gallery request started by «Добавить». Answering it with RESULT_OK
        // and the file's URI in clipData, on the UI thread, delivers the pick to the screen.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        compose.runOnUiThread {
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(file)) })
        }
        compose.waitUntil(10_000) { deal(d.id).photos.size == 1 }
        // One photo on the deal and one stored file of bytes.
        assertEquals(1, data.photoBytes.size)
    }

    @Test
    fun deletingAPhotoTheServerNoLongerHasShowsItsError() {
        val d = seedDeal("Игорь")
        // A photo name with 8 bytes is seeded before the card opens, so the card shows one
        // thumbnail.
        synchronized(server.store) { data.nextPhotoName(d.id).let { data.photoBytes[it] = ByteArray(8); d.photos += it } }
        openDeal(d)
        // Thumbnails are found by their long-click action, not by text.
        val thumbnail = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        compose.waitUntil(10_000) { compose.onAllNodes(thumbnail).fetchSemanticsNodes().isNotEmpty() }
        // Gone on the server meanwhile, as when another device deleted it.
        synchronized(server.store) { d.photos.clear(); data.photoBytes.clear() }
        compose.onNode(thumbnail).performScrollTo().performSemanticsAction(SemanticsActions.OnLongClick)
        waitForText("Удалить снимок?")
        compose.onNodeWithText("Удалить").performClick()
        // Deleting a photo the server no longer has shows the server's error in the card.
        waitForText("Снимок не найден.")
    }

    @Test
    fun aDealIsCreatedFromTheProductCardWithTheProduct() {
        val p = product("Фара правая") { price = "7200" }
        // The customer is added directly to the store, so the picker lists it as name · phone.
        val c = synchronized(server.store) { Customer(data.customers.size + 1, "sever", "Анна Клиентова", "+79000000099").also { data.customers += it } }
        openCard(p)
        click("Сделка")
        click("Выберите клиента")
        click("${c.name} · ${c.phone}")
        waitForText("Основной склад")
        compose.onNodeWithText("Создать сделку").performClick()
        waitForText("Оплата")
        waitForText(p.name)
        val created = synchronized(server.store) { data.deals.last() }
        assertEquals(listOf(p.id), created.lines.map { it.product })
        assertEquals(c.id, created.customer)
        // A draft is the product's current deal but leaves it on sale.
        assertEquals("posted" to created.id, p.status to p.currentDeal?.get("id")?.jsonPrimitive?.intOrNull)
    }

    @Test
    fun aReturnIsMadeFromTheLinesOfADeliveredDeal() {
        val d = seedDeal("Игорь", state = "delivered")
        openDeal(d)
        click("Оформить возврат")
        // Return lines are listed with a «· » prefix before the product name.
        waitForPart("· Фара левая")
        compose.onNodeWithText("· Фара левая", substring = true).performClick()
        click("Оформить")
        waitForText("Возврат · Игорь")
        waitForText("Провести возврат")
        // single() checks that exactly one return exists, linked to the deal and carrying the
        // deal's only product.
        val r = synchronized(server.store) { server.store.documents.returns.single() }
        assertEquals(d.id, r.deal.id)
        assertEquals(listOf(d.lines[0].product), r.lines.map { it.product })
    }
}
