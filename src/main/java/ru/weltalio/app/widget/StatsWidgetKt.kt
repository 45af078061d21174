/*
 * Draws one widget figure as a bold 16 sp value placed above a muted 10 sp caption. StatsWidget
 * puts three of these side by side in a row.
 */
@file:JvmName("StatsWidgetKt")

package ru.weltalio.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.layout.Column
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
internal fun Metric(label: String, value: String) {
    Column {
        Text(
            text = value,
            style = TextStyle(
                color = ColorProvider(Color(0xFF2B2A28)),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
        // The caption comes after the value, so the number sits on top.
        Text(
            text = label,
            style = TextStyle(
                color = ColorProvider(Color(0xFF8A8170)),
                fontSize = 10.sp
            )
        )
    }
}
