/*
 * Reloads the support detail forever, waiting six seconds after each load, until its coroutine is
 * cancelled or loadDetail throws.
 */
package ru.weltalio.app.features.support

import kotlinx.coroutines.delay

suspend fun pollSupportDetail(model: SupportModel) {
    while (true) {
        model.loadDetail()
        delay(6_000)
    }
}
