/*
 * Wires touch handling onto a CameraX PreviewView so that lifting a finger starts autofocus and
 * auto-exposure metering at that point. The combined variant also passes touches to a pinch
 * detector that scales the zoom ratio. The camera is fetched from a supplier on every gesture, so
 * touches before a camera is bound do nothing. Metering is built without auto-cancel, so it holds
 * until releaseFocus cancels it.
 */
package ru.weltalio.app.features.camera

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView

/** Тап по кадру — фокус в этой точке (один палец, один фокус). */
fun enableTapToFocus(
    previewView: PreviewView,
    camera: () -> Camera?,
    onFocus: ((Float, Float) -> Unit)? = null,
) {
    // This replaces any listener set earlier on the view, and only ACTION_UP acts, so focus starts
    // when the finger lifts.
    previewView.setOnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            camera()?.cameraControl?.let { control ->
                val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                val action = FocusMeteringAction.Builder(
                    point,
                    FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
                )
                    .disableAutoCancel()
                    .build()
                // Exceptions thrown by the call are swallowed, and onFocus still runs with the raw
                // view coordinates.
                runCatching { control.startFocusAndMetering(action) }
                onFocus?.invoke(event.x, event.y)
            }
            v.performClick()
        }
        // Returning true consumes every event, so the view keeps receiving the gesture up to
        // ACTION_UP.
        true
    }
}

/**
 * A null camera does nothing, and any exception from cancelling is swallowed.
 */
fun releaseFocus(camera: Camera?) {
    runCatching { camera?.cameraControl?.cancelFocusAndMetering() }
}

/**
 * Тап — фокус в точке; щипок двумя пальцами — зум камеры.
 * На одном пальце всё как у [enableTapToFocus], щипок просто добавляется поверх.
 */
fun enableTapFocusAndPinchZoom(
    previewView: PreviewView,
    camera: () -> Camera?,
    onFocus: ((Float, Float) -> Unit)? = null,
    onZoom: ((Float) -> Unit)? = null,
) {
    val detector = ScaleGestureDetector(
        previewView.context,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val cam = camera() ?: return false
                val state = cam.cameraInfo.zoomState.value ?: return false
                // Multiplies the current ratio by this step's scale factor and clamps the result:
                // at 2.0 with factor 1.5 and a maximum of 2.5, the target is 2.5.
                val target = (state.zoomRatio * d.scaleFactor)
                    .coerceIn(state.minZoomRatio, state.maxZoomRatio)
                runCatching { cam.cameraControl.setZoomRatio(target) }
                onZoom?.invoke(target)
                return true
            }
        },
    )
    var multiTouch = false
    previewView.setOnTouchListener { v, event ->
        detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) multiTouch = false
        if (event.pointerCount > 1) multiTouch = true
        // A gesture that ever had more than one finger, or an active pinch, never triggers focus.
        if (!multiTouch && event.pointerCount == 1 && !detector.isInProgress &&
            event.action == MotionEvent.ACTION_UP
        ) {
            camera()?.cameraControl?.let { control ->
                val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                val action = FocusMeteringAction.Builder(
                    point,
                    FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
                )
                    .disableAutoCancel()
                    .build()
                runCatching { control.startFocusAndMetering(action) }
                onFocus?.invoke(event.x, event.y)
            }
            v.performClick()
        }
        true
    }
}
