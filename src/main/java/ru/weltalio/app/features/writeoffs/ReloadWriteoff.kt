/*
 * Reloads a writeoff through the same load call as loadWriteoff with identical arguments, so the
 * two behave the same way.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

private suspend fun reloadWriteoff(
    container: AppContainer,
    writeoffId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    detail: MutableState<WriteoffDTO?>,
    isRefreshing: MutableState<Boolean>,
) = load(container, writeoffId, isLoading, errorMessage, detail, isRefreshing)
