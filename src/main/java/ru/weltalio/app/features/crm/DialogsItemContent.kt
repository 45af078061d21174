/*
 * Renders one conversation row of a lazy list and handles pin toggling. A pin click flips the
 * item's pinned flag in itemsState at once, stores its id in pinBusy, then calls CrmApi.setPinned
 * in the coroutine scope. On success pinTick is incremented; on failure the flag is restored and
 * errorMessage gets the humanized error. pinBusy is cleared either way. Because pinBusy is shared,
 * only one pin request runs at a time across all rows.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal class DialogsItemContent(
  private val items: List<Conversation>,
  private val onOpen: (Conversation) -> Unit,
  private val coroutineScope: CoroutineScope,
  private val container: AppContainer,
  private val pinBusy: MutableState<Int?>,
  private val itemsState: MutableState<List<Conversation>>,
  private val pinTick: MutableIntState,
  private val errorMessage: MutableState<String?>,
) : AppLazyItem {
  @Composable
  override fun LazyItemScope.invoke(index: Int) {
      val conversation = items[index]
      val onRowClick = remember(onOpen, conversation) {
        { onOpen(conversation) }
      }
      // The lambda is remembered per conversation, so a changed item gets a new one; the shared
      // states are read when the click happens.
      val onPinClick = remember(conversation, coroutineScope, container) { {
        // A click while any pin request is in flight does nothing.
        if (pinBusy.value == null) {
          val target = !conversation.pinned
          // Optimistic update, reverted if the request fails
          itemsState.value = itemsState.value.map { if (it.id == conversation.id) it.copy(pinned = target) else it }
          pinBusy.value = conversation.id
          coroutineScope.launch {
            try {
              CrmApi.setPinned(container.apiClient, conversation.id, target)
              pinTick.intValue++
            } catch (e: CancellationException) {
              // Cancellation is rethrown before the general catch, so it neither reverts the flag
              // nor shows an error.
              throw e
            } catch (e: Exception) {
              // Reverts by mapping over the current list rather than a saved copy, so changes made
              // meanwhile to other items are kept.
              itemsState.value = itemsState.value.map { if (it.id == conversation.id) it.copy(pinned = !target) else it }
              errorMessage.value = e.humanized()
            } finally {
              pinBusy.value = null
            }
          }
        }
      } }
      ConversationRow(
        convo = conversation,
        onClick = onRowClick,
        onPinClick = onPinClick
      )
  }
}
