package ru.weltalio.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import ru.weltalio.app.ui.theme.Theme

/**
 * Стек из двух экранов: [base] всегда на месте (его состояние сохраняется), а при [target] ≠ null
 * поверх него въезжает [pushed]. Системная кнопка «назад» вызывает [onPop].
 */
@Composable
fun <T : Any> PushPop(
    target: T?,
    pushed: @Composable (T) -> Unit,
    onPop: () -> Unit,
    modifier: Modifier = Modifier,
    base: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        // The covered screen stays composed but is hidden from accessibility and tests.
        Box(if (target != null) Modifier.fillMaxSize().clearAndSetSemantics {} else Modifier.fillMaxSize()) {
            base()
        }
        // Registered after the base, so this layer's back wins over the layers composed under it.
        BackHandler(enabled = target != null) { onPop() }
        AnimatedContent(
            targetState = target,
            transitionSpec = { slideInHorizontally { it } togetherWith slideOutHorizontally { it } },
            label = "PushPop",
        ) { shown ->
            if (shown != null) {
                // The overlay takes every touch so nothing reaches the screen below.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Theme.palette.background)
                        .pointerInput(Unit, PushPopPointerHandler),
                ) {
                    pushed(shown)
                }
            }
        }
    }
}
