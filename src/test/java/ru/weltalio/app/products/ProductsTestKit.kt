package ru.weltalio.app.products

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import ru.weltalio.app.AppTest
import ru.weltalio.standin.ProductRecord

/** Test data: a product of the owner's company, made in the stand-in's store. */
internal fun AppTest.product(name: String, setup: ProductRecord.() -> Unit = {}): ProductRecord =
    synchronized(server.store) { server.store.products.add("sever", name, setup) }

/** Signs in, opens the Products tab and the card of [p] from the list. */
internal fun AppTest.openCard(p: ProductRecord) {
    signInAndWait()
    waitForText("Товары")
    compose.onNodeWithText("Товары").tap()
    compose.waitUntil(10_000) { compose.onAllNodesWithText(p.name, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // A tap while the list is being replaced by its answer can be lost: the row is tapped again
    // until the card shows.
    var tappedAt = 0L
    compose.waitUntil(20_000) {
        val open = compose.onAllNodesWithText("Количество: 1 шт").fetchSemanticsNodes().isNotEmpty()
        if (!open && System.currentTimeMillis() - tappedAt > 3_000) {
            runCatching { compose.onAllNodesWithText(p.name, substring = true)[0].tap() }
            tappedAt = System.currentTimeMillis()
        }
        open
    }
}

internal fun AppTest.waitGone(text: String) = compose.waitUntil(10_000) {
    compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

/** Waits for the stand-in's data to satisfy [condition]; work posted to the main thread runs meanwhile. */
internal fun AppTest.waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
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

/** Runs the node's click action (the same handler a tap runs) without injecting a touch. */
internal fun androidx.compose.ui.test.SemanticsNodeInteraction.tap() =
    performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)

internal fun AppTest.waitForPart(text: String) = compose.waitUntil(10_000) {
    compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
