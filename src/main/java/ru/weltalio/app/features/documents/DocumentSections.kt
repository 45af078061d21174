/*
 * Builds the transfers and returns navigation sections and the submit action for the return detail
 * screen. Each section is a stack of screens driven by nullable Int ids held in remembered state.
 * It nests two PushPop layers: the outer one shows a product detail, and the inner one shows a
 * transfer or return detail over its list. Setting an id pushes the matching screen, and setting
 * it back to null pops it. Submitting a return runs onReturnSubmit, which closes the form, sets
 * busy and then launches the block built by returnSubmitWork, which calls postReturn.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductDetailScreen
import ru.weltalio.app.ui.components.PushPop

// ============== TRANSFERS ============================================
// Transfers list with a transfer detail pushed on top; a product opened
// from a transfer is pushed above both.

@Composable
fun TransfersSection(container: AppContainer, onBack: () -> Unit) {
    // Null means no detail is pushed. The list screen sets the transfer id and the detail screen
    // sets the product id, so both can be non-null at once, and popping the product leaves the
    // transfer detail open.
    var transferDetail by remember { mutableStateOf<Int?>(null) }
    var productDetail by remember { mutableStateOf<Int?>(null) }
    // The product layer wraps the transfer layer, which is why a product shows above the transfer
    // detail; its id reaches ProductDetailScreen as it.
    PushPop(
        target = productDetail,
        onPop = { productDetail = null },
        pushed = {
            ProductDetailScreen(container, it, onBack = { productDetail = null })
        },
    ) {
        PushPop(
            target = transferDetail,
            onPop = { transferDetail = null },
            pushed = { id ->
                TransferDetailScreen(
                    container, id,
                    onItemClick = { pid -> productDetail = pid },
                    onBack = { transferDetail = null },
                )
            },
        ) {
            TransfersListScreen(container, onOpenTransfer = { transferDetail = it }, onBack = onBack)
        }
    }
}

// Returns list with a return detail pushed on top; a product opened from a return is pushed above
// both.
@Composable
fun ReturnsSection(container: AppContainer, onBack: () -> Unit) {
    var returnDetail by remember { mutableStateOf<Int?>(null) }
    var productDetail by remember { mutableStateOf<Int?>(null) }
    // Same layering as in TransfersSection: the product id is outermost and the return id sits
    // inside it.
    PushPop(
        target = productDetail,
        onPop = { productDetail = null },
        pushed = { ProductDetailScreen(container, it, onBack = { productDetail = null }) },
    ) {
        PushPop(
            target = returnDetail,
            onPop = { returnDetail = null },
            pushed = { id ->
                ReturnDetailScreen(container, id, onItemClick = { pid -> productDetail = pid }, onBack = { returnDetail = null })
            },
        ) {
            ReturnsListScreen(container, onOpen = { returnDetail = it }, onBack = onBack)
        }
    }
}

// State accessors and the submit action of the return detail screen.

private fun readReturnDto(state: MutableState<ReturnDTO?>): ReturnDTO? {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedType(state: MutableState<String>): String {
    return state.value
}

private fun readOpenForm(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOpenForm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closes the dialog, marks the screen busy and starts the request in the background.
private fun onReturnSubmit(
    scope: CoroutineScope,
    openForm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    returnId: Int,
    item: MutableState<ReturnDTO?>,
    error: MutableState<String?>,
    source: Int?,
) {
    // The form is closed and busy is set before the launch call, so both changes are made before
    // the request block is started.
    writeOpenForm(openForm, false)
    writeBusy(busy, true)
    scope.launch(block = returnSubmitWork(container, returnId, source, item, error, busy))
}

/**
 * Wraps postReturn as a suspend block so onReturnSubmit can hand it to launch; busy, item and
 * error are passed through to postReturn unchanged.
 */
private fun returnSubmitWork(
    container: AppContainer,
    returnId: Int,
    source: Int?,
    item: MutableState<ReturnDTO?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { postReturn(container, returnId, source, item, error, busy) }
