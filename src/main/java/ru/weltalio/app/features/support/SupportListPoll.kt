/*
 * Reloads the support list forever at ten-second intervals, stopping only when its coroutine is
 * cancelled or loadList throws.
 */
package ru.weltalio.app.features.support

import kotlinx.coroutines.delay

suspend fun pollSupportList(model: SupportModel) {
    while (true) {
        model.loadList()
        delay(10_000)
    }
}
