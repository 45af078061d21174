/*
 * Shows a full-screen splash in which a tinted logo fades and grows in over a paper-coloured
 * background, holds, then fades out together with the background before calling onFinished. Three
 * remembered Animatables hold the alpha and scale values. One LaunchedEffect moves them through
 * the phases in order, and graphicsLayer blocks read them on every frame.
 */
package ru.weltalio.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import ru.weltalio.app.R

/**
 * Phases run one after another, so onFinished fires about 600 + 550 + 500 = 1650 ms after start.
 */
private const val APPEAR_MS = 600
private const val HOLD_MS = 550L
private const val DISAPPEAR_MS = 500

// Соотношение ширины к высоте логотипа.
private const val MARK_ASPECT = 1.55f

private val PAPER = Color(0xFFF7F3EC)
private val INK = Color(0xFF2B2A28)

/**
 * Чистая заставка без текста: брендовый промо Weltalio с fade+scale-переходом.
 */
@Composable
fun SplashOverlay(onFinished: () -> Unit) {
    // remember keeps the Animatables across recompositions, so the animation continues instead of
    // restarting from alpha 0 and scale 0.94.
    val markAlpha = remember { Animatable(0f) }
    val markScale = remember { Animatable(0.94f) }
    // Starts at 1 so the background is opaque from the first frame.
    val bgAlpha = remember { Animatable(1f) }

    // Keyed on Unit, so it runs once per entry into composition; leaving early cancels it and
    // onFinished is skipped.
    LaunchedEffect(Unit) {
        // coroutineScope returns only when both children finish, so the hold begins after the
        // appear phase ends.
        coroutineScope {
            // Появление: лёгкое увеличение 0.94→1.0 вместе с fade
            val appear = tween<Float>(APPEAR_MS, easing = LinearOutSlowInEasing)
            val a = async { markAlpha.animateTo(1f, appear) }
            val s = async { markScale.animateTo(1f, appear) }
            a.await()
            s.await()
        }
        delay(HOLD_MS)
        coroutineScope {
            // Уход: fade логотипа 1→0 + 1.0→1.06 + плавное угасание фона
            val out = tween<Float>(DISAPPEAR_MS, easing = FastOutSlowInEasing)
            val a = async { markAlpha.animateTo(0f, out) }
            val s = async { markScale.animateTo(1.06f, out) }
            val o = async { bgAlpha.animateTo(0f, out) }
            a.await()
            s.await()
            o.await()
        }
        // Runs only after all three exit animations complete.
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = bgAlpha.value }
            .background(PAPER),
        contentAlignment = Alignment.Center,
    ) {
        // Laid out 250 dp wide and about 161 dp tall; the scale in graphicsLayer does not change
        // this size.
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = "Weltalio",
            modifier = Modifier
                .width(250.dp)
                .aspectRatio(MARK_ASPECT)
                .graphicsLayer {
                    alpha = markAlpha.value
                    scaleX = markScale.value
                    scaleY = markScale.value
                },
            colorFilter = ColorFilter.tint(INK),
        )
    }
}
