/*
 * Draws a home-screen widget with today's sales numbers from the last snapshot saved in
 * SharedStatsStore. requestUpdate increases a counter in the companion object and then asks every
 * instance to update. provideGlance initializes the store and then sets the content. Inside the
 * content, the snapshot is loaded again each time that counter changes. The counter belongs to the
 * class, so all widget instances in the process read the same value.
 */
package ru.weltalio.app.widget

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.weltalio.app.core.store.SharedStatsStore

/**
 * Сводка за сегодня на домашнем экране Android. Данные берутся из последнего
 * сохранённого снимка [SharedStatsStore]; если снимка ещё нет, виджет показывает
 * подсказку открыть приложение.
 */
class StatsWidget : GlanceAppWidget() {
    /**
     * Initialization comes before provideContent, so SharedStatsStore.load inside the content
     * block always runs after init.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        SharedStatsStore.init(context)

        provideContent {
            // updateAll only recomposes a running session, so the snapshot is read again here
            // whenever requestUpdate counts a newer one.
            val snapshot = remember(updates.intValue) { SharedStatsStore.load() }
            GlanceTheme {
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .background(Color(0xFFF7F3EC))
                        .padding(12.dp)
                ) {
                    Text(
                        text = "Weltalio · сегодня",
                        style = TextStyle(
                            color = ColorProvider(Color(0xFF6B6E3A)),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The spacer is 1 dp wide and has 4 dp of padding above and below, so the
                    // padding is what makes the gap between the title and the body.
                    Spacer(modifier = GlanceModifier.width(1.dp).padding(vertical = 4.dp))

                    // A null snapshot means nothing has been saved yet, so the widget shows only
                    // the hint and no figures.
                    if (snapshot == null) {
                        Text(
                            text = "Откройте приложение,\nчтобы загрузить метрики",
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF8A8170)),
                                fontSize = 12.sp
                            )
                        )
                    } else {
                        // The pattern uses a 24-hour clock in the device locale and time zone, so
                        // a snapshot saved at 2:05 PM local time reads "14:05".
                        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                        Row(
                            modifier = GlanceModifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The two counts are converted to text here, while revenueDisplay is
                            // already a string and appears exactly as stored.
                            Metric(label = "в продаже", value = snapshot.stats.productsInSale.toString())
                            Spacer(modifier = GlanceModifier.width(14.dp))
                            Metric(label = "сделок", value = snapshot.stats.dealsTodayCount.toString())
                            Spacer(modifier = GlanceModifier.width(14.dp))
                            Metric(label = "приход", value = snapshot.stats.revenueDisplay)
                        }
                        Spacer(modifier = GlanceModifier.width(1.dp).padding(vertical = 3.dp))
                        val stamp = formatter.format(Date(snapshot.savedAtMillis))
                        // When companySlug is null the suffix is empty. A slug of "shop" gives the
                        // footer "Обновлено 14:05 · shop".
                        val who = snapshot.companySlug?.let { " · $it" } ?: ""
                        Text(
                            text = "Обновлено $stamp$who",
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF8A8170)),
                                fontSize = 10.sp
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * This is Compose snapshot state used as the remember key in provideContent, so each
         * increment makes a running composition load the snapshot again.
         */
        private val updates = mutableIntStateOf(0)

        /**
         * Обновляет все экземпляры виджета: они подхватят свежий снимок из
         * `SharedStatsStore`. Ошибки обновления игнорируются.
         */
        suspend fun requestUpdate(context: Context) {
            // The counter is increased before updateAll. Because runCatching discards any failure
            // from updateAll, the increment stays in place even if that call throws.
            updates.intValue++
            runCatching { StatsWidget().updateAll(context) }
        }
    }
}
