package ru.weltalio.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** BroadcastReceiver, который Android вызывает при установке/обновлении виджета. */
class StatsWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance delegates every widget update from this receiver to this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = StatsWidget()
}
