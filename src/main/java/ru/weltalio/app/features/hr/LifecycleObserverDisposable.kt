/*
 * Returned from a DisposableEffect so that Compose removes the observer from the owner's lifecycle
 * when the effect leaves.
 */
package ru.weltalio.app.features.hr

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect-результат: после удаления из composition снимает LifecycleEventObserver с owner'а. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only this observer is removed; other observers on the same lifecycle stay attached.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
