/*
 * A button that opens a dialog for a product article; confirming closes the dialog and launches
 * linkProductByArticle with the conversation detail, the reload callback and the shared error
 * state.
 */
package ru.weltalio.app.features.crm

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.Theme

/** «Привязать товар» в треде: артикул ищется через поиск товаров и привязывается к беседе. */
@Composable
internal fun LinkProductButton(
    container: AppContainer,
    d: ConversationDetail,
    reload: () -> Unit,
    errorMessage: MutableState<String?>,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Not cleared when the dialog closes, so reopening shows the last entered article.
    var article by remember { mutableStateOf("") }
    TextButton(onClick = { open = true }) { Text("Привязать товар", color = p.accent) }
    // The early return keeps the dialog out of composition while closed; the confirm button stays
    // disabled for blank text, but a non-blank article is sent untrimmed.
    if (!open) return
    // The launch uses the button's scope, so the request keeps running after the dialog closes
    // first.
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text("Артикул товара") },
        text = { OutlinedTextField(article, { article = it }, singleLine = true) },
        confirmButton = {
            TextButton(enabled = article.isNotBlank(), onClick = {
                open = false
                scope.launch { linkProductByArticle(container, d, reload, article, errorMessage) }
            }) { Text("Привязать", color = p.accent) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена", color = p.accent) } },
    )
}
