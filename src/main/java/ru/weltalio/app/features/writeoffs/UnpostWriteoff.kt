/*
 * Unposts a writeoff by passing its id, haptics, change callback and the three state holders
 * unchanged to unpost, returning its result.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

private suspend fun unpostWriteoff(
    container: AppContainer,
    writeoffId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<WriteoffDTO?>,
    actionError: MutableState<String?>,
) = unpost(container, writeoffId, haptics, onChanged, isActing, detail, actionError)
