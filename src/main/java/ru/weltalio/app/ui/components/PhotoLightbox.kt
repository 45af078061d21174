/*
 * Shows a list of photos full screen in a dialog, swiping between them with a pager and zooming
 * each one by pinch, drag and double tap. PhotoLightbox builds the dialog, page counter and
 * buttons, and places one ZoomableAsyncImage on each page. Each image keeps its own scale and
 * offset state: two pointer handlers write it, and a graphics layer reads it to transform the
 * loaded picture. The pinch handler consumes movement only when two fingers are down or the image
 * is already zoomed, so at scale 1 a one-finger swipe still reaches the pager and changes the
 * page.
 */
package ru.weltalio.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Upper bound for pinch zoom; the lower bound is 1, so the image never shrinks below its fitted
 * size.
 */
private const val MaxScale = 5f
/**
 * Scale that a double tap animates to from the unzoomed state.
 */
private const val DoubleTapScale = 2.5f

/**
 * Просмотр фото с зумом/панорамированием: щипок двумя пальцами, перетаскивание
 * пока приблизил, двойной тап — приблизить/сбросить, одиночный тап — onTap
 * (напр. закрыть).
 */
@Composable
fun ZoomableAsyncImage(
    model: Any?,
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Scale and offset are shared by the pinch handler, the double-tap animation and the graphics
    // layer; offset is in pixels, measured from the centred position.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // The last measured box size in pixels, kept in state so clamp can compute pan limits.
    val boxW = remember { mutableFloatStateOf(0f) }
    val boxH = remember { mutableFloatStateOf(0f) }

    /** Рамки панорамирования при zoom>1, чтобы фото не уезжало за края. */
    fun clamp(off: Offset, s: Float): Offset {
        // At scale 1 or below, any offset is discarded and the image is recentred. Otherwise the
        // limit is half the extra width and height. For example, a box 1000 px wide at scale 3
        // shows an image 3000 px wide, so mx = 1000 * 2 / 2 = 1000 and the image edge can move no
        // further in than the box edge.
        if (s <= 1f) return Offset.Zero
        val mx = boxW.floatValue * (s - 1f) / 2f
        val my = boxH.floatValue * (s - 1f) / 2f
        return Offset(off.x.coerceIn(-mx, mx), off.y.coerceIn(-my, my))
    }
    Box(
        modifier = modifier
            .onSizeChanged {
                boxW.floatValue = it.width.toFloat()
                boxH.floatValue = it.height.toFloat()
            }
            // Pinch двумя пальцами, а при приближении — и панорамирование одним.
            // Без зума одиночное движение не трогаем: свайпы листают фото в
            // пейджере. Обработанные изменения consume'им.
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Passing requireUnconsumed = false means the loop still starts when another
                    // handler has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val down = event.changes.count { it.pressed }
                        // With one finger at scale 1 nothing is consumed, so the pager receives
                        // the swipe.
                        if ((down > 1 || scale.floatValue > 1f)) {
                            val zoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            if (zoom != 1f || pan != Offset.Zero) {
                                val cen = event.calculateCentroid(useCurrent = true)
                                // The new scale is kept within 1..MaxScale before the offset is
                                // derived from it.
                                val ns = (scale.floatValue * zoom).coerceIn(1f, MaxScale)
                                // Фокус-зум: точка под центроидом остаётся на месте.
                                val c = Offset(size.width / 2f, size.height / 2f)
                                val d = cen - c
                                // Keeps the content point under the centroid fixed, then adds the
                                // pan. From scale 1 and offset 0, a centroid 100 px right of
                                // centre with zoom 2 gives 100 − 100 * 2 = −100: the point, now
                                // scaled to 200 px, is shifted back to 100 px.
                                val newOff = (d + pan) - (d - offset.value) * (ns / scale.floatValue)
                                scale.floatValue = ns
                                offset.value = clamp(newOff, ns)
                                // Only changes that moved are consumed, so the pager ignores
                                // fingers that were used for zoom or pan.
                                event.changes.forEach {
                                    if (it.positionChanged()) it.consume()
                                }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .pointerInput(Unit) {
                // A double tap zooms to DoubleTapScale around the tap point, or resets if the
                // scale is above 1.05. For a tap 200 px right of centre, the target offset is 200
                // − 200 * 2.5 = −300, which keeps that point in place. A single tap calls onTap
                // only when the image is not zoomed.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        val target = if (scale.floatValue > 1.05f) 1f else DoubleTapScale
                        val c = Offset(size.width / 2f, size.height / 2f)
                        val d = tap - c
                        val targetOff = if (target == 1f) Offset.Zero
                        else clamp(d - d * target, target)
                        val fromS = scale.floatValue
                        val fromO = offset.value
                        scope.launch {
                            // Animates a fraction from 0 to 1 and interpolates from the scale and
                            // offset captured before launch, so each frame writes state directly.
                            val anim = Animatable(0f)
                            anim.animateTo(1f) {
                                scale.floatValue = fromS + (target - fromS) * anim.value
                                offset.value = fromO + (targetOff - fromO) * anim.value
                            }
                        }
                    },
                    onTap = { if (scale.floatValue <= 1.05f) onTap?.invoke() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Fit scaling fills the box; the graphics layer then scales about the layer's centre, the
        // same centre c used in the offset math above.
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Полноэкранный просмотр фото с листанием (HorizontalPager) и зумом
 * ([ZoomableAsyncImage]). Одиночный тап/крестик закрывают, счётчик «2 / 5»
 * виден при нескольких фото.
 * Если задан [onCurrentPageAction] — слева вверху отображается кнопка, передающая
 * номер текущей страницы.
 */
@Composable
fun PhotoLightbox(
    urls: List<String>,
    initialIndex: Int = 0,
    onDismiss: () -> Unit,
    onCurrentPageAction: ((Int) -> Unit)? = null,
) {
    // With an empty list nothing is shown; this return also prevents the coerceIn range below from
    // becoming 0..-1, which would throw.
    if (urls.isEmpty()) return
    // With usePlatformDefaultWidth set to false the dialog can span the full screen width; back
    // press and other dismiss requests call onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // An out-of-range initialIndex is clamped, so 7 with five urls opens page 4 and −1 opens
        // page 0.
        val pager = rememberPagerState(
            initialPage = initialIndex.coerceIn(0, urls.size - 1),
            pageCount = { urls.size },
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each page gets its own remembered zoom state, and a single tap on an unzoomed page
            // closes the lightbox.
            HorizontalPager(state = pager) { page ->
                ZoomableAsyncImage(
                    model = urls[page],
                    modifier = Modifier.fillMaxSize(),
                    onTap = onDismiss,
                )
            }
            // The counter is 1-based, so currentPage 1 of five photos shows "2 / 5".
            if (urls.size > 1) {
                Text(
                    text = "${pager.currentPage + 1} / ${urls.size}",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 18.dp)
                        .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // The close button in the top-right corner dismisses the lightbox at any zoom level.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = Color.White)
            }
            // This button passes the zero-based index of the page currently shown.
            if (onCurrentPageAction != null) {
                IconButton(
                    onClick = { onCurrentPageAction(pager.currentPage) },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp),
                ) {
                    Icon(
                        Icons.Rounded.AccountTree,
                        contentDescription = "Разметить фото",
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
