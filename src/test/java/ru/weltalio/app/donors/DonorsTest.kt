/*
 * Tests the donors section, opened directly with enter. It covers paging and the status filter of
 * the list, editing a donor's card, registering a new donor with a gallery photo, and the prompt
 * before closing an unsaved form. Donors and supplies are seeded into server.store.receipts under
 * its lock, and products link to a donor through their donor field. Assertions read the same
 * objects back under the lock once the UI has sent its changes.
 */
package ru.weltalio.app.donors

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.donors.DonorsSection
import ru.weltalio.standin.DonorRecord
import ru.weltalio.standin.SupplyRecord

class DonorsTest : AppTest() {
    /** [n] donors of the owner's company in the stand-in (test-side data), Toyota Camry, oldest first. */
    private fun seedDonors(n: Int): List<DonorRecord> = synchronized(server.store) {
        val data = server.store.receipts
        (1..n).map { i ->
            DonorRecord(data.newId(), "sever", "D-$i", 0, 1, 11, 2010, null, null, null).also { data.donors += it }
        }
    }

    @Test
    fun donorsListPagesFiltersByStatusAndOpensAnEditableCard() {
        val donors = seedDonors(55)
        // donors[2] is D-3, the only one set to dismantling and the only one given products, one
        // of them sold.
        donors[2].status = "dismantling"
        synchronized(server.store) {
            server.store.products.add("sever", "Фара левая") { donor = donors[2].id }
            server.store.products.add("sever", "Стартер") { donor = donors[2].id; status = "sold" }
        }
        signInAndWait()
        enter { DonorsSection(container, onOpen = {}, onBack = {}) }
        // The newest donor, D-55, heads the list.
        waitForText("D-55")
        // The first page holds 50; scrolling to its end brings the next five.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        compose.waitUntil(20_000) {
            // Scrolling to index 54 throws until the second page has grown the list past 49 rows,
            // so runCatching keeps the wait polling. The end is reached once D-1 shows.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(54) }.isSuccess &&
                compose.onAllNodesWithText("D-1").fetchSemanticsNodes().isNotEmpty()
        }

        // Filtering to «В разборке» keeps D-3 and drops D-55.
        compose.onAllNodesWithText("В разборке")[0].performClick()
        waitForText("D-3")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("D-55").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("D-3").performClick()
        waitForText("Toyota Camry")
        // The part counts come from the products made from the donor.
        waitForText("2 (в наличии 1, продано 1)")
        compose.onNodeWithText("Изменить").performClick()
        // The editor sets «Разобраны» and writes the note into field [1]; the store then holds
        // dismantled together with that note.
        compose.onNodeWithText("Разобраны").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Кузов целый")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(20_000) { synchronized(server.store) { donors[2].status == "dismantled" } }
        synchronized(server.store) {
            assertEquals("dismantled", donors[2].status)
            assertEquals("Кузов целый", donors[2].note)
        }
    }

    @Test
    fun aNewDonorIsRegisteredInTheFirstSupplyWithItsPhotoAndOpens() {
        // Only one supply exists, so the new donor has to be attached to it.
        synchronized(server.store) { server.store.receipts.run { supplies += SupplyRecord(newId(), "sever", "Контейнер 3", "") } }
        signInAndWait()
        enter { DonorsSection(container, onOpen = {}, onBack = {}) }
        waitForText("Новый донор")
        compose.onNodeWithText("Новый донор").performClick()
        waitForText("Контейнер 3")
        compose.onNodeWithText("Марка").performScrollTo().performClick()
        waitForText("Toyota")
        compose.onNodeWithText("Toyota").performClick()
        compose.onNodeWithText("Модель").performScrollTo().performClick()
        waitForText("Camry")
        compose.onNodeWithText("Camry").performClick()
        // Each field is found by its label together with a set-text action, since several inputs
        // share the form.
        compose.onNode(hasSetTextAction() and hasText("Год выпуска")).performScrollTo().performTextInput("2008")
        compose.onNode(hasSetTextAction() and hasText("Номер машины")).performScrollTo().performTextInput("К-777")
        compose.onNode(hasSetTextAction() and hasText("Пробег, км")).performScrollTo().performTextInput("180000")

        val shot = File.createTempFile("donor", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        compose.onNodeWithText("Из галереи").performScrollTo().performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        // The gallery pick is answered the same way as in the deal photo test: RESULT_OK with the
        // file's URI in clipData, on the UI thread.
        compose.runOnUiThread {
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(shot)) })
        }
        // «ФОТО · 1» counts the attached photo before the form is sent.
        waitForText("ФОТО · 1")
        compose.onNodeWithText("Создать").performClick()
        // The card keeps the typed number and what else the form sent.
        waitForText("К-777")
        waitForText("180000 км")
        synchronized(server.store) {
            val donor = server.store.receipts.donors.single()
            // Brand 1 and model 11 come from the pickers, the year 2008 is typed, and there is one
            // photo.
            assertEquals(listOf(1, 11, 2008, 1), listOf(donor.brand, donor.model, donor.year, donor.photos.size))
            assertEquals(server.store.receipts.supplies.single().id, donor.supply)
        }
    }

    @Test
    fun cancellingANewDonorWithOnlyAModificationAsksFirst() {
        signInAndWait()
        enter { DonorsSection(container, onOpen = {}, onBack = {}) }
        waitForText("Новый донор")
        compose.onNodeWithText("Новый донор").performClick()
        // Only the modification field is typed before cancelling, and even that must trigger the
        // close-without-saving prompt.
        compose.onNode(hasSetTextAction() and hasText("Модификация")).performScrollTo().performTextInput("2.0 AT")
        compose.onNodeWithText("Отмена").performClick()
        waitForText("Закрыть без сохранения?")
    }
}
