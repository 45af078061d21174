/*
 * Result of a Compose disposable effect that undoes the lifecycle observation when the effect
 * leaves composition.
 */
package ru.weltalio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.weltalio.app.core.ChatWatchService

class RootViewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes the observer from the owner's lifecycle, then reports to ChatWatchService that the
     * app is no longer in the foreground.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        ChatWatchService.setAppInForeground(false)
    }
}
