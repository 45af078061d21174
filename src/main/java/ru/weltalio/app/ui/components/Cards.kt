package ru.weltalio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.theme.Theme

/** Форма карточек приложения. */
val cardShape: Shape = RoundedCornerShape(16.dp)

/** Карточка: скругление [cardShape], заливка surface и тонкая рамка border текущей палитры. */
@Composable
fun Modifier.glassCard(): Modifier {
    val p = Theme.palette
    return this.clip(cardShape).background(p.surface).border(1.dp, p.border, cardShape)
}
