package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.BarcodeLookupApi

/**
 * Shared body of linking a product by article: looks the article up with the
 * products barcode search and, if it resolves to a product, links the first
 * match to the conversation.
 */
internal suspend fun linkProductByArticle(
    container: AppContainer,
    d: ConversationDetail,
    reload: () -> Unit,
    article: String,
    errorMessage: MutableState<String?>,
) {
    try {
        val resp = BarcodeLookupApi.lookup(container.apiClient, article)
        // Only a "product" result counts. Any other kind, or an empty product list, gives null.
        val productId = if (resp.kind == "product") resp.products.firstOrNull()?.id else null
        // Without a product, nothing is patched or reloaded; the user just gets the message.
        if (productId == null) {
            errorMessage.value = "Товар не найден"
            return
        }
        // The patch body carries only the product field.
        CrmApi.patchConversation(container.apiClient, d.id, JSONObject().put("product", productId))
        reload()
    } catch (e: Exception) {
        errorMessage.value = humanized(e)
    }
}
