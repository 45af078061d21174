/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect ends.
 */
package ru.weltalio.app.features.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BatteryObserverDisposable(
    private val batteryLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer stays registered on the owner's lifecycle after the
     * effect leaves composition.
     */
    override fun dispose() {
        batteryLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
