package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

// Загрузка деталей чека для ReceiptDetailScreen.

internal suspend fun receiptDetailLoadEffect(
    container: AppContainer,
    receiptId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    detail: MutableState<ReceiptDetail?>,
    isRefreshing: MutableState<Boolean>,
) = receiptDetailScreenLoad(container, receiptId, isLoading, errorMessage, detail, isRefreshing)
