/*
 * Runs place and, once it returns, reads feedback.value and shows any non-null message as a toast.
 * The order matters because the toast reads feedback only after place has finished.
 */
package ru.weltalio.app.features.aho

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

suspend fun placeAndToast(
  container: AppContainer,
  haptics: Haptics,
  feedback: MutableState<String?>,
  location: MutableState<AhoLocation>,
  items: MutableState<List<AhoItem>>,
  placedCount: MutableIntState,
  code: String,
  context: Context,
) {
  place(container, haptics, feedback, location, items, placedCount, code)
  val r = feedback.value
  val rArgs =
      r != null
  if (rArgs) {
    ru.weltalio.app.features.aho.toast(context, r)
  }
}
