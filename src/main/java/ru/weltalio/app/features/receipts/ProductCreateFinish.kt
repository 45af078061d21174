/*
 * Hands the gathered product form state to finish, then resets the busy flag and progress text
 * whatever the outcome. busy is only cleared here, never set, and any exception from finish still
 * reaches the caller once the finally block has run.
 */
package ru.weltalio.app.features.receipts

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer

internal suspend fun finishProductCreate(
  ids: List<Int>,
  quick: Boolean,
  scroll: ScrollState,
  pendingIds: MutableState<List<Int>>,
  photos: MutableState<List<QueuedShot>>,
  autoPrint: MutableState<Boolean>,
  progress: MutableState<String?>,
  context: Context,
  container: AppContainer,
  tenant: String,
  errorMessage: MutableState<String>,
  form: MutableState<StationForm>,
  pinned: MutableState<Set<String>>,
  step: MutableState<StationTab>,
  nameTyped: MutableState<Boolean>,
  suggestions: MutableState<List<String>>,
  crossText: MutableState<String>,
  donorPinned: MutableState<Boolean>,
  donorId: MutableState<Int?>,
  busy: MutableState<Boolean>,
) {
  try {
    // ids moves from first to last argument, and busy is not passed to finish at all.
    finish(
      quick, scroll, pendingIds, photos, autoPrint, progress, context, container,
      tenant, errorMessage, form, pinned, step, nameTyped, suggestions, crossText,
      donorPinned, donorId, ids,
    )
  } finally {
    // Busy state and progress text are cleared whether finishing succeeded or failed.
    busy.value = false
    progress.value = null
  }
}
