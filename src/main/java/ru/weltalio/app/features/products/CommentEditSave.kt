/*
 * Sends the edited comment text to the products API, hands the returned product to onSaved, and
 * puts a readable message into error on failure; it only clears isSaving and never sets it.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/** Суспендируемое сохранение комментария. */
internal suspend fun saveCommentEdit(
    container: AppContainer,
    product: ProductDetail,
    kind: CommentKind,
    text: MutableState<String>,
    isSaving: MutableState<Boolean>,
    error: MutableState<String>,
    onSaved: (ProductDetail) -> Unit,
) {
    try {
        // Only the single field named by kind is sent.
        val body = JSONObject().put(kind.field, text.value)
        val updated = ProductsApi.update(container.apiClient, product.id, body)
        onSaved(updated)
    } catch (e: Exception) {
        error.value = e.humanized()
    } finally {
        // Runs on both success and failure, so the saving flag always resets.
        isSaving.value = false
    }
}
