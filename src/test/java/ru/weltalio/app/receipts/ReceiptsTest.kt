/*
 * Tests the receipts section. It covers the list filtered by status with counts and search, and a
 * new receipt whose supply is made in the picker. It also covers posting and unposting, the
 * duplicate-number prompt, digitization stages, the station creating products with a pinned donor
 * and auto-print, quick add, and the refusal shown without rights. Data is seeded through
 * `ReceiptsApi` with the signed-in client via `draft`, so every test signs in first. `open` mounts
 * `ReceiptsSection` directly, and outcomes are read from `server.store`.
 */
package ru.weltalio.app.receipts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.receipts.ReceiptDetail
import ru.weltalio.app.features.receipts.ReceiptsApi
import ru.weltalio.app.features.receipts.ReceiptsSection

class ReceiptsTest : AppTest() {

    /** A draft receipt made through the app's API, with [products] products from the station. */
    private fun draft(number: String, products: Int = 0): ReceiptDetail = runBlocking {
        // Runs the calls in order on the test thread. The supply comes first because the receipt
        // refers to its id, and the products come last because each one needs the receipt's
        // document id.
        val api = container.apiClient
        val supply = ReceiptsApi.createSupply(api, "Контейнер $number", "")
        val r = ReceiptsApi.create(api, number, 1, supply.id, "used", null, null)
        // Names come from `it`: with products = 2 they are «Фара 0» and «Фара 1», each priced
        // 1500, quantity 1, at warehouse 1.
        repeat(products) {
            ReceiptsApi.createProduct(api, JSONObject().put("type", "part").put("name_freetext", "Фара $it")
                .put("warehouse", 1).put("receipt", r.document.id).put("price_retail", "1500").put("quantity", 1))
        }
        r
    }

    /**
     * Mounts the section on its own instead of navigating to it; back does nothing.
     */
    private fun open() = enter { ReceiptsSection(container, onBack = {}) }

    /**
     * Reads the server's copy of a receipt; first() throws if the id is absent.
     */
    private fun receipt(id: Int) = server.store.receipts.receipts.first { it.id == id }

    @Test
    fun listFiltersByStatusWithCountsAndSearch() {
        signInAndWait()
        // P-101 gets a product and is posted, leaving two drafts. The counts then read Черновики ·
        // 2, Проведённые · 1 and Все · 3.
        val posted = draft("P-101", products = 1)
        runBlocking { ReceiptsApi.postDoc(container.apiClient, posted.document.id) }
        draft("P-102")
        draft("P-103")
        open()
        waitForText("Черновики · 2")
        waitForText("P-103")
        // The posted receipt is absent from the default drafts view.
        compose.onAllNodesWithText("P-101").assertCountEquals(0)
        compose.onNodeWithText("Проведённые · 1").performClick()
        waitForText("P-101")
        compose.onNodeWithText("Все · 3").performClick()
        waitForText("P-102")
        compose.onNode(hasSetTextAction()).performTextInput("102")
        // Search narrows both the count and the rows: only P-102 contains «102».
        waitForText("Все · 1")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("P-103").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newReceiptNeedsASupplyCreatedInThePicker() {
        signInAndWait()
        open()
        waitForText("Поступлений нет")
        // The add button shows up later than the empty list, so the wait is longer here.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription("Новое поступление").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Новое поступление").performClick()
        waitForText("Новое поступление")
        // The number field comes prefilled with text containing «P-», and replacement sets it to
        // P-200.
        compose.onNode(hasText("P-")).performTextReplacement("P-200")
        compose.onNodeWithText("Выбрать поставку").performClick()
        waitForText("Новая поставка")
        compose.onNodeWithText("Новая поставка").performClick()
        compose.onNode(hasSetTextAction() and hasText("Название", substring = true)).performTextInput("Контейнер № 14")
        compose.onNodeWithText("Создать и выбрать").performClick()
        // The picker closes after creating the supply, and its name then shows as the chosen
        // supply.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Создать и выбрать").fetchSemanticsNodes().isEmpty() }
        waitForText("Контейнер № 14")
        compose.onNodeWithText("Создать").performClick()
        waitForText("Поступление · б/у")
        // single() also proves that just one receipt exists on the server.
        val r = server.store.receipts.receipts.single()
        assertEquals("P-200", r.number)
        // The receipt refers to the supply made in the picker by its id.
        assertEquals("Контейнер № 14", server.store.receipts.supplies.single { it.id == r.supply }.name)
    }

    @Test
    fun postingPutsTheLinesInStockAndUnpostingTakesThemOut() {
        signInAndWait()
        val r = draft("P-300", products = 2)
        open()
        waitForText("P-300")
        compose.onNodeWithText("P-300").performClick()
        waitForText("Фара 1")
        compose.onNodeWithText("Провести").performClick()
        waitForText("Проведён")
        // Lines hold product ids, which are looked up in the products store.
        val ids = receipt(r.document.id).lines.map { it.product }
        // Posting sets both linked products to posted.
        assertEquals(listOf("posted", "posted"), ids.map { id -> server.store.products.products.first { it.id == id }.status })
        // Unposting is reached through the actions menu.
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Отменить проведение").performClick()
        waitForText("Черновик")
        assertEquals("draft", receipt(r.document.id).status)
        // Unposting returns the receipt and both of its products to draft.
        assertEquals(listOf("draft", "draft"), ids.map { id -> server.store.products.products.first { it.id == id }.status })
    }

    @Test
    fun postingADuplicateNumberAsksAndThenForces() {
        signInAndWait()
        val first = draft("P-400", products = 1)
        // The first P-400 is posted, so posting a second receipt with the same number raises the
        // duplicate question.
        runBlocking { ReceiptsApi.postDoc(container.apiClient, first.document.id) }
        val second = draft("P-400", products = 1)
        open()
        waitForText("P-400")
        // Both receipts read P-400, but the posted one is not in the default drafts view, so just
        // one node matches.
        compose.onNodeWithText("P-400").performClick()
        waitForText("Провести")
        compose.onNodeWithText("Провести").performClick()
        waitForText("Возможный дубль")
        // The warning holds the posting back, so the second receipt stays draft until forced.
        assertEquals("draft", receipt(second.document.id).status)
        compose.onNodeWithText("Всё равно провести").performClick()
        compose.waitUntil(5_000) { receipt(second.document.id).status == "posted" }
    }

    @Test
    fun digitizationStartsAndChangesStage() {
        signInAndWait()
        draft("P-500", products = 1)
        open()
        waitForText("P-500")
        compose.onNodeWithText("P-500").performClick()
        waitForText("Начать учёт оцифровки")
        compose.onNodeWithText("Начать учёт оцифровки").performClick()
        waitForText("На оцифровке")
        compose.onNodeWithText("На оцифровке").performClick()
        // The server keeps one digitization entry, and its stage is now `digit`.
        compose.waitUntil(5_000) { server.store.receipts.digitization.values.singleOrNull()?.stage == "digit" }
        waitForText("Анна Смирнова")
    }

    @Test
    fun stationCreatesProductsOneAfterAnotherWithANewDonor() {
        signInAndWait()
        // The draft starts with no products, so the lines checked later are only the ones the
        // station made.
        val r = draft("P-600")
        open()
        waitForText("P-600")
        compose.onNodeWithText("P-600").performClick()
        waitForText("Приёмка")
        compose.onNodeWithText("Приёмка").performClick()
        waitForText("Без донора")
        compose.onNodeWithText("Без донора").performClick()
        waitForText("Новый донор", substring = true)
        compose.onNodeWithText("Новый донор", substring = true).performClick()
        // Make and then model are picked from lists served by `server`.
        compose.onNodeWithText("Марка").performClick()
        waitForText("Toyota")
        compose.onNodeWithText("Toyota").performClick()
        compose.onNodeWithText("Модель").performClick()
        waitForText("Camry")
        compose.onNodeWithText("Camry").performClick()
        compose.onNodeWithText("Создать").performClick()
        waitForText("Toyota Camry")
        // A pinned donor stays for the next product; the rest of the form starts again.
        compose.onNodeWithContentDescription("Закрепить донора").performClick()
        compose.onNodeWithText("Создать запчасть").performScrollTo().performClick()
        // The counter goes up with each product created on this screen.
        waitForText("Создано · 1")
        // Auto-print is switched on only before the second product.
        compose.onNodeWithText("Печатать наклейки сразу").performScrollTo().performClick()
        compose.onNodeWithText("Создать запчасть").performScrollTo().performClick()
        waitForText("Создано · 2")
        val made = receipt(r.document.id).lines.map { l -> server.store.products.products.first { it.id == l.product } }
        assertEquals(2, made.size)
        val donor = server.store.receipts.donors.single()
        // Both products carry the one donor made above, because it stayed pinned.
        assertEquals(listOf(donor.id, donor.id), made.map { it.donor })
        // Products made at the station stay drafts like their receipt.
        assertEquals(listOf("draft", "draft"), made.map { it.status })
        // Only the product made with auto-print on gets its label queued on the workstation.
        compose.waitUntil(5_000) { server.store.products.printJobs.isNotEmpty() }
        assertEquals(listOf(made[1].id), server.store.products.printJobs.single().ids)
    }

    @Test
    fun quickAddMakesAUsedReceiptOnTheFirstWarehouse() {
        signInAndWait()
        open()
        waitForText("Поступлений нет")
        // The button shows once the permissions have arrived.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription("Быстрое добавление товара").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Быстрое добавление товара").performClick()
        waitForText("Быстрое добавление")
        // The form is sent without changes, and a new draft receipt is made to hold the product.
        compose.onNodeWithText("Создать запчасть").performScrollTo().performClick()
        waitForText("Черновики · 1")
        val r = server.store.receipts.receipts.single()
        // The receipt made this way has a fixed comment, warehouse 1 and one line.
        assertEquals("Быстрое добавление товара", r.comment)
        assertEquals(1, r.warehouse)
        assertEquals(1, r.lines.size)
    }

    @Test
    fun withoutDocumentRightsTheListShowsTheRefusal() {
        // Signs in as a user whose rights do not cover the receipts list, so the server's refusal
        // message is shown in place of the list.
        signInAndWait("79005550011", "Sales-2024")
        open()
        waitForText("Не получилось")
        waitForText("У вас недостаточно прав для выполнения данного действия.")
        // The create button is not shown either.
        compose.onAllNodesWithContentDescription("Новое поступление").assertCountEquals(0)
    }

    /**
     * Unlike the shared helper, this one takes the substring flag, for labels such as «Новый
     * донор» matched inside longer text.
     */
    private fun waitForText(text: String, substring: Boolean) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    }
}
