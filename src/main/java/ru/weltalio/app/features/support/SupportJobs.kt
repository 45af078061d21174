/*
 * Starts the list and detail polling loops as two concurrent child coroutines of the receiver
 * scope and returns without waiting for them.
 */
package ru.weltalio.app.features.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSupportJobs(model: SupportModel) {
    launch { pollSupportList(model) }
    launch { pollSupportDetail(model) }
}
