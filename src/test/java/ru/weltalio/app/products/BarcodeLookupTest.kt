package ru.weltalio.app.products

import org.junit.Test
import org.robolectric.annotation.Config
import ru.weltalio.app.AppTest
import ru.weltalio.app.features.barcode.BarcodeResultHost

/** Code lookup: the result host as the home search opens it with a scanned or typed code. */
@Config(qualifiers = "w411dp-h891dp")
class BarcodeLookupTest : AppTest() {

    @Test
    fun ourTagOpensTheProduct() {
        val p = product("Фара левая")
        product("Бампер")
        signInAndWait()
        // Our tag: 00B and the article with leading zeros.
        enter { BarcodeResultHost(container, "00B000${p.number}") {} }
        waitForText("Количество: 1 шт")
        waitForText("Фара левая")
    }

    @Test
    fun shelfCodeListsItsProducts() {
        product("Фара левая") { shelfCode = "01-15-01-01-06" }
        product("Бампер") { shelfCode = "01-15-01-01-06" }
        product("Капот") { shelfCode = "01-15-01-01-07" }
        signInAndWait()
        enter { BarcodeResultHost(container, "0115010106") {} }
        waitForText("Полка 01-15-01-01-06")
        waitForText("Фара левая")
        waitForText("Бампер")
        waitGone("Капот")
    }

    @Test
    fun unknownCodeSaysWhatWasScanned() {
        signInAndWait()
        enter { BarcodeResultHost(container, "4601234567890") {} }
        waitForText("Не найдено")
        waitForPart("Это чужой штрих-код")
    }
}
