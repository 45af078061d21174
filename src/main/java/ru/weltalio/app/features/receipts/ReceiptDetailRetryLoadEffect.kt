/*
 * Delegates to receiptDetailScreenLoad with the same arguments as the initial and refresh load
 * effects, so a retry reloads receipt details the same way.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun receiptDetailRetryLoadEffect(
    container: AppContainer,
    receiptId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    detail: MutableState<ReceiptDetail?>,
    isRefreshing: MutableState<Boolean>,
) = receiptDetailScreenLoad(container, receiptId, isLoading, errorMessage, detail, isRefreshing)
