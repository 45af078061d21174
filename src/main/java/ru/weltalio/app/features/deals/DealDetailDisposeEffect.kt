package ru.weltalio.app.features.deals

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer

// Cleanup for the deal runs on the IO dispatcher once the effect leaves composition.
class DealDetailDisposeEffect(private val container: AppContainer, private val dealId: Int) : DisposableEffectResult {
    override fun dispose() {
        // The new scope is not tied to composition and is never cancelled, so cleanup outlives the
        // screen. dispose() returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch { ReleaseHoldAction(container, dealId)() }
    }
}
