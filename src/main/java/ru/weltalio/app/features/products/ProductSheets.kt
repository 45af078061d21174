/*
 * Two modal bottom sheets edit one product: one changes either its client description or its
 * internal note, and the other sets or clears its shelf code, which can be typed or scanned. Each
 * sheet keeps a draft in local Compose state, along with a saving flag and an error message.
 * Saving sends the change through ProductsApi on a coroutine from rememberCoroutineScope and
 * passes the returned ProductDetail to onSaved. A failure shows e.humanized() inside the sheet and
 * re-enables saving. Neither sheet closes itself after a successful save; closing depends on the
 * caller's onSaved and onDismiss.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Edits one text field of the product, chosen by kind: CLIENT edits description, and every other
 * kind edits note. Save sends a full ProductUpdateRequest, so the field not being edited, the
 * shelf code and the ready flag are resent with the values from product.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommentEditSheet(
    container: AppContainer,
    product: ProductDetail,
    kind: CommentKind,
    onDismiss: () -> Unit,
    onSaved: (ProductDetail) -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()

    // A null field becomes "", so a product with no description opens an empty editor, and Save
    // stays disabled until something is typed. For example, with initial "" and text "", the check
    // text != initial is false.
    val initial = if (kind == CommentKind.CLIENT) {
        product.description.orEmpty()
    } else {
        product.note.orEmpty()
    }

    // remember has no keys, so the draft survives recompositions. It is not reset if a different
    // product or kind arrives while the sheet stays composed.
    var text by remember { mutableStateOf(initial) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = kind.title,
                    fontFamily = AppFonts.serif,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.ink,
                    modifier = Modifier.weight(1f),
                )
                // The button is enabled only when the draft differs from initial and no request is
                // running, which blocks a second submit. initial is recomputed from product on
                // every recomposition. If the caller passes back the updated product, initial
                // equals the saved text and the button disables again.
                TextButton(
                    enabled = text != initial && !isSaving,
                    onClick = {
                        isSaving = true
                        errorMessage = null
                        scope.launch {
                            // The request is built inside the coroutine from the product captured
                            // by this composition. version, shelfCode and isReadyForSale are
                            // passed through unchanged.
                            val request = ProductUpdateRequest(
                                version = product.version,
                                shelfCode = product.shelfCode,
                                description = if (kind == CommentKind.CLIENT) text else product.description,
                                note = if (kind != CommentKind.CLIENT) text else product.note,
                                isReadyForSale = product.isReadyForSale,
                            )
                            // runCatching turns any throwable from the update call into a
                            // displayed message instead of letting it escape the coroutine.
                            runCatching {
                                ProductsApi.update(container.apiClient, product.id, request)
                            }.onSuccess { updated ->
                                isSaving = false
                                // isSaving is cleared before onSaved runs, so the button shows its
                                // idle label if the sheet stays on screen.
                                onSaved(updated)
                            }.onFailure { e ->
                                errorMessage = e.humanized()
                                isSaving = false
                            }
                        }
                    },
                ) {
                    // While saving, a 16dp spinner replaces the label, so the button keeps roughly
                    // the same size.
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = palette.accent)
                    } else {
                        Text("Сохранить", color = palette.accent, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Text(
                text = kind.hint,
                fontSize = 12.sp,
                color = palette.inkSoft,
            )

            // The error text appears only after a failed save and is cleared as soon as the next
            // save starts.
            errorMessage?.let {
                Text(text = it, color = palette.danger, fontSize = 13.sp)
            }

            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp)
                    .padding(bottom = 24.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = palette.ink,
                    unfocusedTextColor = palette.ink,
                    focusedContainerColor = palette.background,
                    unfocusedContainerColor = palette.background,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = palette.accent,
                ),
            )
        }
    }
}

/**
 * Sets or clears the product's shelf code through ProductsApi.assignShelf. The draft code can be
 * edited in the text field or replaced by a scanned code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AssignShelfSheet(
    container: AppContainer,
    product: ProductDetail,
    onDismiss: () -> Unit,
    onSaved: (ProductDetail) -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()

    // The draft is seeded from the product, so it is "" when the product has no shelf yet.
    var shelfCode by remember { mutableStateOf(product.shelfCode) }
    var scannerOpen by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // An empty code unbinds the product from its shelf.
    fun saveShelf(code: String) {
        // The flags are set synchronously, before the launch, so the buttons disable on the same
        // click. The finally block clears isSaving on both success and failure.
        isSaving = true
        errorMessage = null
        scope.launch {
            try {
                // The code is sent exactly as passed in. Only codes that arrive from the scanner
                // are run through ShelfCodeParser.normalize before they reach the draft.
                val updated = ProductsApi.assignShelf(container.apiClient, product.id, code)
                onSaved(updated)
            } catch (e: Exception) {
                // Only Exception is caught here, so the message shown comes from humanized() on
                // that exception.
                errorMessage = e.humanized()
            } finally {
                isSaving = false
            }
        }
    }

    // The remembered state above is declared before this branch, so it survives while the scanner
    // is shown in place of the shelf sheet. A scan closes the scanner and stores the normalized
    // code, and dismissing the scanner leaves the draft unchanged.
    if (scannerOpen) {
        ScannerSheet(
            container = container,
            onDismiss = { scannerOpen = false },
            onCode = { code ->
                scannerOpen = false
                shelfCode = ShelfCodeParser.normalize(code)
            },
        )
        // The early return keeps the ModalBottomSheet out of composition, so the two sheets are
        // never shown together.
        return
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Позиция на складе",
                fontFamily = AppFonts.serif,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.ink,
            )

            errorMessage?.let {
                Text(text = it, color = palette.danger, fontSize = 13.sp)
            }

            // The preview card appears only for a non-empty draft. When humanReadable returns null
            // for the draft, the card shows the segment-format hint instead of a binding
            // description.
            if (shelfCode.isNotEmpty()) {
                val human = ShelfCodeParser.humanReadable(shelfCode)
                Row(
                    modifier = Modifier.fillMaxWidth().glassCard().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Default.Inventory2, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.accent)
                    Column {
                        Text(
                            text = ShelfCodeParser.normalize(shelfCode),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.ink,
                        )
                        if (human != null) {
                            Text(text = "Будет привязан к $human", fontSize = 11.sp, color = palette.inkSoft)
                        } else {
                            Text(text = "Введите 5 сегментов через дефис", fontSize = 11.sp, color = palette.inkSoft)
                        }
                    }
                }
            }

            TextField(
                value = shelfCode,
                onValueChange = { shelfCode = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Код полки (S0103100330 или 01-03-10-03-30)", fontSize = 13.sp, color = palette.inkSoft) },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = palette.ink,
                    unfocusedTextColor = palette.ink,
                    focusedContainerColor = palette.background,
                    unfocusedContainerColor = palette.background,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = palette.accent,
                ),
            )

            // clip comes before clickable, so the ripple follows the rounded shape. padding comes
            // after clickable, so the whole padded row is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(palette.accentTint, RoundedCornerShape(11.dp))
                    .clickable { scannerOpen = true }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.accent)
                Text(
                    text = "Сканировать камерой",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.accent,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank or whitespace-only draft cannot be saved here; clearing the shelf goes
                // through the separate unbind button.
                TextButton(
                    enabled = shelfCode.isNotBlank() && !isSaving,
                    onClick = { saveShelf(shelfCode) },
                ) {
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = palette.accent)
                    } else {
                        Text("Сохранить", color = palette.accent, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The unbind button depends on the product's stored shelfCode, not the draft, so
                // it stays visible even if the user empties the field. It sends "" directly.
                if (product.shelfCode.isNotEmpty()) {
                    TextButton(
                        enabled = !isSaving,
                        onClick = { saveShelf("") },
                    ) {
                        Text("Отвязать от полки", color = palette.danger)
                    }
                }
            }

            Text(
                text = "Как пользоваться\nНажмите «Сканировать камерой» и наведите её на штрих-код полки. Если полки ещё нет в системе — она будет создана автоматически.",
                fontSize = 12.sp,
                color = palette.inkSoft,
            )
        }
    }
}
