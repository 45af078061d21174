/*
 * Implements Compose's DisposableEffectResult so that disposing the effect detaches one observer
 * from its owner's lifecycle.
 */
package ru.weltalio.app.features.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Снимает lifecycle-observer кнопки камеры при выходе из композиции.
 */
class NativeCameraButtonObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
