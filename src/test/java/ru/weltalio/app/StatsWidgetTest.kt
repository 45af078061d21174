/*
 * Checks the home-screen stats widget. The Glance widget is rendered to RemoteViews, the views are
 * applied into a FrameLayout, and the texts of all their TextViews are collected. The data comes
 * from SharedStatsStore, so each test saves stats there and reads what the widget shows from them.
 */
package ru.weltalio.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.RemoteViews
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.runComposition
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.app.widget.StatsWidget

class StatsWidgetTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * compose renders the widget once, from whatever is saved at that moment.
     */
    private fun widgetTexts(): List<String> = texts(runBlocking { StatsWidget().compose(context) })

    private fun texts(views: RemoteViews): List<String> {
        val root = views.apply(context, FrameLayout(context))
        // Walks the views depth-first in child order and keeps only TextView texts, so layout and
        // image views add nothing.
        fun collect(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
            else -> emptyList()
        }
        return collect(root)
    }

    @Test
    fun widgetShowsTheSavedStatsOrAsksToOpenTheApp() {
        // With nothing saved yet, the widget shows a prompt to open the app.
        assertTrue(widgetTexts().any { it.startsWith("Откройте приложение") })

        SharedStatsStore.save(
            DashboardStats(productsInSale = 1284, dealsTodayCount = 7, dealsTodayRevenue = "125470.50"),
            "sever",
        )
        val texts = widgetTexts()
        // The revenue "125470.50" is shown as "125 470 ₽": thousands are grouped and the kopecks
        // dropped. containsAll ignores order, and the list is the failure message.
        assertTrue(texts.toString(), texts.containsAll(listOf("1284", "7", "125 470 ₽")))
        // The update line ends with the slug of the company the stats were saved for.
        assertTrue(texts.toString(), texts.any { it.startsWith("Обновлено ") && it.endsWith(" · sever") })
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun aRunningWidgetShowsStatsSavedAfterItStarted() = runBlocking {
        withTimeout(20_000) {
            // runComposition emits new RemoteViews after each update, and first stops at the first
            // emission showing 1284. Stats are saved only while the prompt is shown, so the save
            // happens after the widget started.
            StatsWidget().runComposition(context).map { texts(it) }.first { shown ->
                if (shown.any { it.startsWith("Откройте приложение") }) {
                    SharedStatsStore.save(DashboardStats(productsInSale = 1284, dealsTodayCount = 7), "sever")
                    StatsWidget.requestUpdate(context)
                }
                "1284" in shown
            }
        }
        // Gives runBlocking a Unit result, since withTimeout would otherwise return the list and a
        // JUnit test method must return nothing.
        Unit
    }
}
