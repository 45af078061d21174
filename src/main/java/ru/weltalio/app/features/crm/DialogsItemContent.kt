package ru.weltalio.app.features.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : LazyItemScope.(Int, Composer, Int) -> Unit {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    // Dirty flags: bits 1-2 for the item scope, bits 4-5 for the index
    val scopeDirty = if (changed and 0b0110 == 0) changed or (if (composer.changed(itemScope)) 0b0100 else 0b0010) else changed
    // Flags set by the caller are kept; the composer is asked only when those bits are unset.
    val dirty = if (changed and 0b00110000 == 0) scopeDirty or (if (composer.changed(index)) 0b00100000 else 0b00010000) else scopeDirty
    // The body is skipped only when the masked flags equal 0b10010010 exactly.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b1)) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val conversation = items[index]
      // Rebuilt only when onOpen or the conversation changes; otherwise the same lambda is reused.
      val onRowClick = composer.cache(composer.changed(onOpen) or composer.changed(conversation)) {
        { onOpen(conversation) }
      }
      // State holders are read at click time, so they need no cache keys.
      val onPinClick = composer.cache(
        composer.changed(conversation) or composer.changedInstance(coroutineScope) or composer.changedInstance(container)
      ) { {
        // Only one pin request runs at a time across all rows; taps meanwhile are ignored.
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
              // Cancellation propagates without reverting the optimistic pin.
              throw e
            } catch (e: Exception) {
              // Reverts by id on the current list, so later changes to other rows are kept.
              itemsState.value = itemsState.value.map { if (it.id == conversation.id) it.copy(pinned = !target) else it }
              errorMessage.value = e.humanized()
            } finally {
              // Cleared on success, failure and cancellation alike.
              pinBusy.value = null
            }
          }
        }
      } }
      val row: @Composable () -> Unit = {
        ConversationRow(
          convo = conversation,
          onClick = onRowClick,
          onPinClick = onPinClick
        )
      }
      // Composable lambdas take the composer and change flags after compilation
      @Suppress("UNCHECKED_CAST")
      (row as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
