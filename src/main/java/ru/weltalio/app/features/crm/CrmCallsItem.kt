/*
 * Renders one call as a lazy-list row, reading its playback state from the shared record player.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CrmCallsItem(
    private val items: List<CrmCall>,
    private val recordPlayer: CallRecordPlayer,
) : AppLazyItem {
    @Composable override fun LazyItemScope.invoke(
        index: Int,
    ) {
        val call = items[index]
        val state = recordPlayer.stateOf(call.id)
        // The toggle action is remembered on the player and the call, so it is rebuilt only when
        // either changes.
        CallRow(
            call = call,
            state = state,
            onPlay = remember(recordPlayer, call) { CallToggleAction(recordPlayer, call) },
        )
    }
}
