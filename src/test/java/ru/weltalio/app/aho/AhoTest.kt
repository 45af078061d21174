/*
 * Checks the scan host of the item section, opened directly with a scanned code. An item code
 * leads to the item's card and a place code to the place. Both tests move item 1 to place 2: one
 * by picking the place from the card, one by typing the item number at the place. Each test waits
 * on the server's store until the move is recorded there.
 */
package ru.weltalio.app.aho

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.aho.AhoScanHost
import ru.weltalio.app.products.waitFor

class AhoTest : AppTest() {

    /**
     * Throws NoSuchElementException if the seed has no thing with that id.
     */
    private fun thing(id: Int) = server.store.aho.things.first { it.id == id }

    @Test
    fun itemStickerOpensTheCardAndMovesTheItemToAPickedPlace() {
        signInAndWait()
        // "Т-000001" is treated as an item sticker: the card opens with the item's number and
        // current place.
        enter { AhoScanHost(container, "Т-000001", onDone = {}) }
        waitForText("ИН-17")
        waitForText("М-0001 · Кабинет директора")
        compose.onNodeWithText("Положить на место").performClick()
        waitForText("Склад инструмента")
        compose.onNodeWithText("Склад инструмента").performClick()
        // Location 2 is the place shown below as "М-0002".
        waitFor { thing(1).location == 2 }
        waitForText("М-0002 · Склад инструмента")
    }

    @Test
    @Config(qualifiers = DIALOG_QUALIFIERS)
    fun anItemNumberTypedAtAPlaceIsPlacedThere() {
        signInAndWait()
        enter { AhoScanHost(container, "М-0002", onDone = {}) }
        waitForText("Разложить сюда")
        compose.onNodeWithText("Разложить сюда").performClick()
        waitForText("Ввести вручную")
        compose.onNodeWithText("Ввести вручную").performClick()
        waitForText("Номер вещи")
        compose.onNode(hasSetTextAction()).performTextInput("Т-000001")
        compose.onNodeWithText("Разместить").performClick()
        waitFor { thing(1).location == 2 }
    }
}
