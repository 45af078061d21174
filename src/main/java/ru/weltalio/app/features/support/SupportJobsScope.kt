/*
 * Suspends until both polling loops finish, which only happens on cancellation or when either one
 * fails, because coroutineScope waits for all of its children.
 */
package ru.weltalio.app.features.support

import kotlinx.coroutines.coroutineScope

suspend fun runSupportJobs(model: SupportModel) {
    coroutineScope {
        launchSupportJobs(model)
    }
}
