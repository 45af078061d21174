package ru.weltalio.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ru.weltalio.app.ui.theme.Theme

/**
 * Composer "+" — expands into a small panel of attachment options with a
 * staggered fade-in. The popup is aligned bottom-start and anchored above the
 * button via a negative y offset; the caller supplies the distance to lift it.
 */

/** Spring shared by the "+" turn and the popup grow. */
private val attachSpring: SpringSpec<Float> = spring(dampingRatio = 0.78f, stiffness = 400f)

/** The "+" button: turns 135° with a spring and tints accent while the menu is open. */
@Composable
fun ComposerAttachButton(
    open: Boolean,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = Theme.palette
    // 135° turns the "+" into an "×" once the spring settles.
    val turn by animateFloatAsState(
        targetValue = if (open) 135f else 0f, animationSpec = attachSpring, label = "attach-rotate",
    )
    val bg by animateColorAsState(
        targetValue = if (open) palette.accent else palette.accentTint, label = "attach-bg",
    )
    val fg by animateColorAsState(
        targetValue = if (open) palette.onAccent else palette.accent, label = "attach-tint",
    )
    // When inactive, the button is not clickable and its fill and tint are fixed, so the open
    // animations are not shown.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            // Inactive buttons use the border colour as their fill.
            .background(if (active) bg else palette.border)
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The description follows the state so screen readers announce either open or close.
        Icon(
            Icons.Default.Add,
            contentDescription = if (open) "Закрыть вложения" else "Вложения",
            modifier = Modifier.size(22.dp).rotate(turn),
            tint = if (active) fg else palette.inkSoft,
        )
    }
}

/**
 * The expanding options panel. Rendered in its own [Popup] window (escapes the
 * scroll column's clip). [offset] floats the panel just above the "+".
 */
@Composable
fun ComposerAttachPopup(
    open: Boolean,
    offset: Dp,
    items: List<AttachMenuItem>,
    onDismiss: () -> Unit,
) {
    // Hold the popup alive while it animates out, then drop it. The LaunchedEffect
    // keeps the target synced with `open`.
    val visibleState = remember { MutableTransitionState(false) }
    // Keyed on open, so each toggle retargets the transition state.
    LaunchedEffect(open) { visibleState.targetState = open }
    // The popup stays out of composition while both states are false, so a closed menu costs
    // nothing. On opening, the first pass returns here and the popup appears on the recomposition
    // that follows. On closing, currentState stays true until the exit animation ends, which keeps
    // the popup mounted long enough to animate out.
    if (!visibleState.currentState && !visibleState.targetState) return
    val palette = Theme.palette
    // Lift the panel [offset] + 8dp above the popup's bottom-start anchor.
    val density = LocalDensity.current
    // For example, an offset of 48dp at density 2.0 lifts the panel (48 + 8) × 2 = 112 px.
    val yPx = density.run { (offset + 8.dp).roundToPx() }
    Popup(
        alignment = Alignment.BottomStart,
        offset = IntOffset(0, -yPx), // negative y = up
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Mount on open and hold while animating out on close.
        AnimatedVisibility(
            visibleState = visibleState,
            // Enter: spring scale-up from the bottom-left origin, fade in and a short slide.
            enter = scaleIn(
                animationSpec = attachSpring, initialScale = 0.30f,
                transformOrigin = TransformOrigin(0f, 1f), // bottom-left
            ) + fadeIn(
                animationSpec = tween(160), initialAlpha = 0f,
            ) + slideInVertically(
                animationSpec = spring<androidx.compose.ui.unit.IntOffset>(dampingRatio = 0.78f, stiffness = 400f), // same spring as attachSpring
            ) { it / 10 },
            exit = scaleOut(
                // Quick shrink back toward the bottom-left origin.
                animationSpec = tween(170), targetScale = 0.30f,
                transformOrigin = TransformOrigin(0f, 1f),
            ) + fadeOut(animationSpec = tween(150), targetAlpha = 0f) +
                slideOutVertically(animationSpec = tween(170)) { it / 10 },
        ) {
        // The outer padding sits outside the shadow, which leaves room for the shadow inside the
        // column's own bounds.
        Column(
            modifier = Modifier
                .padding(start = 2.dp, top = 12.dp, end = 12.dp, bottom = 4.dp)
                .width(264.dp)
                .shadow(16.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(palette.surface)
                .border(1.dp, palette.border, RoundedCornerShape(20.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            items.forEachIndexed { index, item ->
                // Last row appears first (it's nearest the "+").
                val delay = (items.size - 1 - index) * 35
                Box(
                    modifier = Modifier.animateEnterExit(
                        enter = fadeIn(animationSpec = tween(200, delayMillis = delay), initialAlpha = 0f) +
                            slideInVertically(animationSpec = tween(260, delayMillis = delay)) { it / 2 },
                        exit = fadeOut(animationSpec = tween(120)),
                    ),
                    contentAlignment = Alignment.TopStart,
                ) { AttachRow(item) }
            }
        }
        }
    }
}

/**
 * Dims the content behind the attach menu with a light (~12%) black tint,
 * drawn via [Modifier.drawWithContent].
 */
fun Modifier.attachMenuScrim(open: Boolean): Modifier = composed {
    // The modifier is composed so each element it is applied to keeps its own animation state.
    val scrim by animateFloatAsState(
        targetValue = if (open) 0.12f else 0f, animationSpec = tween(200), label = "attach-scrim",
    )
    drawWithContent {
        drawContent()
        // The tint is drawn after the content so it sits on top. It is skipped once fully faded,
        // so a closed menu adds no draw.
        if (scrim > 0f) drawRect(Color.Black.copy(alpha = scrim))
    }
}

@Composable
private fun AttachRow(item: AttachMenuItem) {
    val palette = Theme.palette
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = item.onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .width(240.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(palette.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            // The title text beside the icon already describes the row, so the icon gives no
            // description of its own.
            Icon(item.icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = palette.accent)
        }
        Column {
            Text(item.title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(item.subtitle, color = palette.inkSoft, fontSize = 12.sp)
        }
    }
}
