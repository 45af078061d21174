package ru.weltalio.app.products

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ru.weltalio.app.AppTest
import ru.weltalio.standin.ProductRecord

/** Test data: a product of the owner's company, made in the stand-in's store. */
internal fun AppTest.product(name: String, setup: ProductRecord.() -> Unit = {}): ProductRecord =
    synchronized(server.store) { server.store.products.add("sever", name, setup) }

/** Signs in, opens the Products tab and the card of [p] from the list. */
internal fun AppTest.openCard(p: ProductRecord) {
    signInAndWait()
    compose.onNodeWithText("Товары").performClick()
    compose.waitUntil(10_000) { compose.onAllNodesWithText(p.name, substring = true).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithText(p.name, substring = true)[0].performClick()
    waitForText("Количество: 1 шт")
}

internal fun AppTest.waitGone(text: String) = compose.waitUntil(10_000) {
    compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

internal fun AppTest.waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
    synchronized(server.store) { condition() }
}

/**
 * FileProvider keeps each authority's roots in a static cache, made from the data folder of the
 * first test that used it; every Robolectric test has a folder of its own.
 */
internal fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
