/*
 * Posts a writeoff by passing its id, haptics, change callback and the three UI state holders
 * unchanged to post, returning its result.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

private suspend fun postWriteoff(
    container: AppContainer,
    writeoffId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<WriteoffDTO?>,
    actionError: MutableState<String?>,
) = post(container, writeoffId, haptics, onChanged, isActing, detail, actionError)
