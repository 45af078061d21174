/*
 * Removes the given observer from the owner's lifecycle when a Compose effect is disposed, so the
 * observer stops receiving lifecycle events.
 */
package ru.weltalio.app.features.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
