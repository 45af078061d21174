/*
 * Action that removes every queued shot sharing the given shot's key from the photo list state.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState

private class RemoveShotAction(
    private val photos: MutableState<List<QueuedShot>>,
    private val shot: QueuedShot,
) : Function0<Unit> {
  override fun invoke() {
    val list = photos.value
    photos.value = list.filter { it.key != shot.key }
  }
}
