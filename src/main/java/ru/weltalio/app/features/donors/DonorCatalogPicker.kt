/*
 * Shows a bottom sheet that searches catalog entries through the caller's load function and lists
 * the hits for picking. Typing updates query, which restarts the single LaunchedEffect. That
 * effect waits out a pause, calls load, and stores either the list or a failure flag. The sheet
 * body renders from those two values.
 */
package ru.weltalio.app.features.donors

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

/** Picks a catalog entry (brand, model, …) from the ones [load] finds for the typed search. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DonorCatalogPicker(
    title: String,
    load: suspend (query: String) -> List<CatalogRef>,
    onDismiss: () -> Unit,
    onPick: (CatalogRef) -> Unit,
) {
    val palette = Theme.palette
    var query by remember { mutableStateOf("") }
    // null means no answer has arrived yet; after the first answer, the previous list stays shown
    // while a new query loads.
    var found by remember { mutableStateOf<List<CatalogRef>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Only a pause of 300 ms in typing reaches the server; the first list loads at once.
    LaunchedEffect(query) {
        // An empty query skips the wait, so both the opening load and a cleared field fetch at
        // once.
        if (query.isNotEmpty()) delay(300)
        val result = runCatching { load(query) }
        val error = result.exceptionOrNull()
        // runCatching also catches cancellation, so it is rethrown to let the effect stop instead
        // of recording a failure.
        if (error is CancellationException) throw error
        failed = error != null
        // On failure the list becomes empty, but the failed branch is checked first, so the error
        // text wins over the empty text.
        found = result.getOrDefault(emptyList())
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            SearchField(query, { query = it }, "Поиск")
            val refs = found
            when {
                refs == null -> CircularProgressIndicator(color = palette.accent)
                failed -> Text("Не удалось загрузить", color = palette.inkSoft, fontSize = 13.sp)
                refs.isEmpty() -> Text("Ничего не нашлось", color = palette.inkSoft, fontSize = 13.sp)
                else -> {
                    val row = DonorCatalogPickerItem(refs, palette, onPick)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(
                            refs.size,
                            key = DonorCatalogPickerKeyAt({ it.id }, refs),
                            contentType = DonorCatalogPickerContentTypeAt(DonorCatalogPickerDefaultKey, refs),
                        ) { index -> row(this, index) }
                    }
                }
            }
        }
    }
}
