package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

// Отправляет комментарий сделки.
fun setCommentAction(container: AppContainer, dealId: Int, text: String): suspend () -> DealDTO = {
    DealDetailApi.setComment(container.apiClient, dealId, text)
}
