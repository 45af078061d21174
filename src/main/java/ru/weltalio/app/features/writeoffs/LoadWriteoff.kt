/*
 * Loads a writeoff by id by passing every argument unchanged, in the same order, to load and
 * returning whatever load returns.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

private suspend fun loadWriteoff(
    container: AppContainer,
    writeoffId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    detail: MutableState<WriteoffDTO?>,
    isRefreshing: MutableState<Boolean>,
) = load(container, writeoffId, isLoading, errorMessage, detail, isRefreshing)
