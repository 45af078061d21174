/*
 * Covers supplies, the kits (listings) inside them, and kit photos and files in the market hub.
 * Fixtures are written straight into server.store.market under the store lock as MarketListing
 * records owned by "sever". The UI is then driven while the server's lists are polled. File
 * pickers are answered by handing the activity a RESULT_OK intent that points at a file in its
 * cache directory. This sends uploads through the screen's own picker-result handling.
 */
package ru.weltalio.app.market

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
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
import ru.weltalio.standin.MarketListing

class MarketListingsTest : AppTest() {
    private val market get() = server.store.market

    private fun openSection(title: String) {
        signInAndWait()
        enter { MarketHomeScreen(container) {} }
        // Scrolls first because a section entry may sit below the fold of the hub.
        compose.onNodeWithText(title).performScrollTo().performClick()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun waitForField(label: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    /** The form shows over the list: waits until it has closed. */
    private fun waitFormClosed() = compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    private fun typeInForm(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    private fun supply(name: String, location: String = "moscow") = synchronized(server.store) {
        // Ids come from the current list size plus one, so the first supply gets id 1; location
        // defaults to "moscow".
        MarketListing("sever", buildJsonObject { put("id", market.supplies.size + 1); put("name", name); put("location", location) })
            .also { market.supplies += it }
    }

    private fun listing(title: String, supply: Int?) = synchronized(server.store) {
        MarketListing("sever", buildJsonObject {
            // Ids start at 300 plus the current list size; price is "100000" and status is
            // "active". The "supply" key is written only when a supply id is given.
            put("id", 300 + market.listings.size); put("title", title); put("price", "100000"); put("status", "active")
            supply?.let { put("supply", it) }
        }).also { market.listings += it }
    }

    /** Answers the picker the screen opened with [uri], as the system picker would. */
    private fun pick(button: String, uri: Uri) {
        compose.onNodeWithText(button).performClick()
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            // Takes the intent the screen started for a result and returns the URI as its data, on
            // the UI thread because this runs the activity's result callback.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    private fun tempFile(name: String, bytes: ByteArray) =
        Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeBytes(bytes) })

    private fun openKitTab(title: String, tab: String) {
        openSection("Поставки")
        // Goes through "Все комплекты", so a kit with no supply can still be reached.
        compose.onNodeWithText("Все комплекты").performClick()
        waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithText(tab).performClick()
    }

    @Test
    fun suppliesAreCreatedEditedAndDeletedWithTheirLocation() {
        openSection("Поставки")
        compose.onNodeWithText("Новая поставка").performClick()
        type("Название", "Контейнер 7")
        compose.onNodeWithText("Где сейчас").performClick()
        compose.onNodeWithText("В пути").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Комплектов: 0")
        waitForText("В пути")
        // The "В пути" choice is stored as location "transit".
        assertEquals("transit", market.supplies.single().text("location"))

        compose.onNodeWithText("Изменить").performClick()
        type("Название", "Контейнер 8")
        compose.onNodeWithText("Сохранить").performClick()
        // Waits for the server to hold the new name, then for the form to close, before editing
        // again.
        compose.waitUntil(10_000) { market.supplies.single().text("name") == "Контейнер 8" }
        waitFormClosed()
        compose.onNodeWithText("Изменить").performClick()
        waitForText("Удалить")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Да, удалить").performClick()
        compose.waitUntil(10_000) { market.supplies.isEmpty() }
    }

    @Test
    fun listingsOfASupplyAreCreatedEditedAndDeleted() {
        val s = supply("Контейнер 7")
        // A kit outside this supply, which must not show in the supply's list.
        listing("Чужая поставка: Mazda 6", null)
        openSection("Поставки")
        waitForText("Контейнер 7")
        compose.onNodeWithText("Контейнер 7").performClick()
        compose.onNodeWithText("Новый комплект").performClick()
        waitForField("Название")
        typeInForm("Название", "Honda Fit GE6")
        // Spaces are removed, so the field receives "250000".
        typeInForm("Цена, ₽", "250 000".replace(" ", ""))
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFormClosed()
        waitForText("Honda Fit GE6")
        assertEquals(0, compose.onAllNodesWithText("Чужая поставка: Mazda 6").fetchSemanticsNodes().size)
        val created = market.listings.single { it.text("title") == "Honda Fit GE6" }
        // The new kit's "supply" field holds the supply's id as text.
        assertEquals(s.id.toString(), created.text("supply"))

        compose.onNodeWithText("Honda Fit GE6").performClick()
        waitForField("Название")
        typeInForm("Название", "Honda Fit GE8")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFormClosed()
        waitForText("Honda Fit GE8")
        compose.onNodeWithText("Honda Fit GE8").performClick()
        waitForText("Удалить")
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        waitForText("Да, удалить")
        compose.onNodeWithText("Да, удалить").performClick()
        compose.waitUntil(10_000) { market.listings.none { it.id == created.id } }
    }

    @Test
    fun listingPhotosUploadReorderAndDelete() {
        val l = listing("Honda Fit GE6", null)
        openKitTab("Honda Fit GE6", "Фото")
        // Encodes an 8×8 bitmap as PNG in memory; the same bytes serve both uploads.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Reads photo ids in stored order under the store lock; a kit with no "photos" key gives
        // an empty list.
        fun photoIds() = synchronized(server.store) { l.fields["photos"]?.jsonArray.orEmpty().map { it.jsonObject["id"]!!.jsonPrimitive.content } }
        pick("Добавить фото", tempFile("a.png", png))
        compose.waitUntil(10_000) { photoIds().size == 1 }
        // The next photo goes after the one the screen shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Удалить").fetchSemanticsNodes().size == 1 }
        pick("Добавить фото", tempFile("b.png", png))
        compose.waitUntil(10_000) { photoIds().size == 2 }
        val (first, second) = photoIds()
        // Both uploads are still shown after a visit to another tab.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Удалить").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Данные").performClick()
        compose.onNodeWithText("Фото").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Раньше").fetchSemanticsNodes().isNotEmpty() }
        // The first "Раньше" button belongs to the second photo, since the first photo cannot move
        // earlier; the order becomes second, first.
        compose.onAllNodesWithContentDescription("Раньше")[0].performClick()
        compose.waitUntil(10_000) { photoIds() == listOf(second, first) }
        // The first "Удалить" now belongs to the second photo, so only the first photo remains.
        compose.onAllNodesWithContentDescription("Удалить")[0].performClick()
        compose.waitUntil(10_000) { photoIds() == listOf(first) }
    }

    @Test
    fun listingFilesUploadPreviewAndDeleteAndABigOneIsRefused() {
        val l = listing("Honda Fit GE6", null)
        openKitTab("Honda Fit GE6", "Файлы")
        // A small semicolon-separated CSV; the table preview must then show its cells.
        pick("Добавить файл", tempFile("смета.csv", "Деталь;Цена\nФара;18000\n".toByteArray()))
        waitForText("смета.csv")
        compose.onNodeWithText("Открыть таблицей").performClick()
        waitForText("Фара")
        waitForText("18000")
        compose.onNodeWithText("Закрыть").performClick()

        // 12 MiB plus one byte, one byte over the limit; the upload is refused and only the
        // earlier file remains.
        pick("Добавить файл", tempFile("большой.pdf", ByteArray(12 * 1024 * 1024 + 1)))
        waitForText("Файл не загружен: не больше 12 МБ.")
        assertEquals(1, market.files.size)

        // Scrolls the scrollable container until the delete button is composed and visible.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Удалить"))
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { market.files.isEmpty() }
        waitForText("Файлов нет")
        // No stored file still refers to this kit's id.
        assertTrue(market.files.none { it.text("listing") == l.id.toString() })
    }
}
