/*
 * Tests the product card: showing a product and sharing its link, the edit form with its required
 * name and a suggested producer number, photos and video. Photos come from the camera and the
 * picker and are then turned, reordered, deleted and saved to the gallery, and video is captured
 * and deleted. Products are created with product() and opened with openCard. Activities the card
 * starts are answered through the Robolectric shadow activity: nextStartedActivity or
 * nextStartedActivityForResult gives the intent, and receiveResult replies to it. For the camera,
 * the test writes the file itself into the activity's cache directory under the name the app asked
 * for. openPhoto picks grid tiles by their shape, and jpeg builds a small image in memory.
 */
package ru.weltalio.app.products

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.standin.CarFit

/**
 * Every test runs on a 411 by 891 dp screen, so the tile sizes that openPhoto filters on stay the
 * same.
 */
@Config(qualifiers = "w411dp-h891dp")
class ProductCardTest : AppTest() {

    @Test
    fun cardShowsTheProductAndSharesItsPage() {
        val p = product("Фара левая") {
            price = "5000"; producer = "Toyota"; producerNumber = "81150-33A"; fits = listOf(CarFit(1, 11))
        }
        openCard(p)
        waitForText("81150-33A")
        waitForText("Toyota Camry")
        compose.onNodeWithContentDescription("Поделиться ссылкой").tap()
        // Share starts a chooser that wraps the actual send intent, which is read from
        // EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text ends with the product page path for company sever and the product's
        // number.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/p/sever/${p.number}/"))
    }

    @Test
    fun editFormSavesTheChangedFieldsAndTakesASuggestedNumber() {
        // An earlier product with the same name and donor holds a producer number and producer,
        // which the edit form offers as "Уже оцифровывали".
        product("Фара левая") { producerNumber = "81150-33A"; producer = "Koito"; donor = 7; price = "4000" }
        val p = product("Фара левая") { donor = 7; price = "5000" }
        openCard(p)
        compose.onNodeWithText("Править").tap()
        waitForText("Уже оцифровывали")
        // A card without a name is refused, and nothing is written to its history.
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("")
        compose.onNodeWithText("Сохранить").tap()
        waitForPart("Обязательное поле")
        // The refused save adds no history entry for this product.
        assertTrue(server.store.products.history.none { it.product == p.id })
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Фара левая")
        waitForText("Уже оцифровывали")
        // The number row (the typical price beside it is a target of its own: the price field).
        compose.onNodeWithText("81150-33A").tap()
        compose.onNode(hasSetTextAction() and hasText("Цвет")).performTextReplacement("чёрный")
        compose.onNodeWithText("Сохранить").tap()
        // waitFor polls the store's product object until the save has reached it.
        waitFor { p.producerNumber == "81150-33A" && p.color == "чёрный" && p.producer == "Koito" }
        // Unchanged fields are not sent: the price stays as it was.
        assertEquals("5000", p.price)
        // The history records the producer number change under the field name
        // "part.producer_number".
        assertTrue(server.store.products.history.any { it.product == p.id && it.field == "part.producer_number" })
    }

    @Test
    fun photosComeFromTheCameraAndThePickerAndAreTurnedReorderedAndDeleted() {
        val p = product("Фара левая")
        forgetFileProviderRoots()
        openCard(p)
        compose.onNodeWithText("Добавить фото").tap()
        // The phone camera app: answered with a shot written where it was asked to put it.
        compose.onNodeWithText("Сделать фото").tap()
        val shadow = shadowOf(compose.activity)
        val capture = shadow.nextStartedActivityForResult
        // The camera intent is ACTION_IMAGE_CAPTURE, with the target Uri in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The shot is written to cacheDir/camera under the Uri's last path segment, the file the
        // app reads after the result.
        File(File(compose.activity.cacheDir, "camera"), out.lastPathSegment!!).writeBytes(jpeg())
        // The reply carries no data, since the image is already at the output Uri.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        waitFor { p.photos.size == 1 }

        // The system photo picker: answered with one picked image.
        compose.onNodeWithContentDescription("Добавить из галереи").tap()
        val pick = shadow.nextStartedActivityForResult
        val picked = File(compose.activity.cacheDir, "picked.jpg").apply { writeBytes(jpeg()) }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor { p.photos.size == 2 }
        // Ordered by sortOrder, first is the camera shot and second the picked image.
        val (first, second) = p.photos.sortedBy { it.sortOrder }
        waitForText("Фотографий 2")

        // The camera shot is turned.
        openPhoto(0)
        compose.onNodeWithText("Повернуть").tap()
        // Turning the photo raises its version from 1 to 2.
        waitFor { first.version == 2 }
        compose.onNodeWithContentDescription("Закрыть").tap()

        // The second photo goes first.
        openPhoto(1)
        // "Выбрать" marks the open photo. After the viewer closes, "Изменить порядок" moves the
        // marked photo to the front.
        compose.onNodeWithText("Выбрать").tap()
        compose.onNodeWithContentDescription("Закрыть").tap()
        compose.onNodeWithText("Изменить порядок").tap()
        waitFor { second.sortOrder == 0 && first.sortOrder == 1 }

        // A picked photo is deleted.
        openPhoto(0)
        compose.onNodeWithText("Выбрать").tap()
        compose.onNodeWithContentDescription("Закрыть").tap()
        compose.onNodeWithContentDescription("Удалить отмеченные").tap()
        compose.onNodeWithText("Удалить").tap()
        // One photo is left after the delete is confirmed.
        waitFor { p.photos.size == 1 }

        // The turned photo that is left goes to the phone's gallery.
        compose.onNodeWithText("Закрыть").tap()
        compose.waitUntil(10_000) {
            // The download button's description carries the count of photos it saves.
            compose.onAllNodesWithContentDescription("Скачать фото — 1").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Скачать фото — 1").tap()
        compose.onNodeWithText("Сохранить в галерею (1)").tap()
        waitForText("Готово: 1 фотография в «Изображения/Weltalio»")
    }

    @Test
    fun videoIsRecordedUploadedAndDeleted() {
        val p = product("Фара левая")
        forgetFileProviderRoots()
        // The CAMERA permission is granted up front, so recording starts without a permission
        // prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openCard(p)
        compose.onNodeWithText("Снять видео").performScrollTo().tap()
        val shadow = shadowOf(compose.activity)
        val capture = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // 2048 bytes go to cacheDir/video/shot-<id>.mp4, where the test expects the app to read
        // the recorded video.
        File(compose.activity.cacheDir, "video/shot-${p.id}.mp4").writeBytes(ByteArray(2048) { it.toByte() })
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        // The stored video's size matching the 2048 written bytes shows the whole file was
        // uploaded.
        waitFor { p.video?.size == 2048 }
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Удалить видео").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Удалить видео").performScrollTo().tap()
        compose.onNodeWithText("Удалить").tap()
        // The video is gone once the delete is confirmed.
        waitFor { p.video == null }
    }

    /**
     * index counts the grid's tiles in photo order. "Повернуть" is awaited as the sign that the
     * photo viewer has opened.
     */
    private fun openPhoto(index: Int) {
        // Grid tiles are the large square clickable nodes, in photo order.
        val tiles = compose.onAllNodes(androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes()
            .filter { it.size.width > 100 && it.size.width == it.size.height }
        // The matcher compares semantics node ids, pinning the exact tile that was found above.
        compose.onNode(androidx.compose.ui.test.SemanticsMatcher("tile $index") { it.id == tiles[index].id }).tap()
        waitForText("Повернуть")
    }

    /**
     * An 8×6 JPEG at quality 90, encoded from a blank bitmap.
     */
    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}
