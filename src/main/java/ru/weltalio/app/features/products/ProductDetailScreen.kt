package ru.weltalio.app.features.products

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.theme.Theme

/**
 * Every piece of state is kept with remember, so it lasts across recompositions but resets when
 * this screen leaves composition.
 */
@Composable
fun ProductDetailScreen(container: AppContainer, productId: Int, onBack: () -> Unit) {
    val p = Theme.palette
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Collected as state so the body recomposes whenever the granted value changes.
    val auth = container.authStore.granted.collectAsState()

    val product = remember { mutableStateOf<ProductDetail?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val pickError = remember { mutableStateOf<String?>(null) }
    val cart = remember { mutableStateOf(false) }
    val showSizeSheet = remember { mutableStateOf(false) }
    val cartError = remember { mutableStateOf<String?>(null) }
    val showReview = remember { mutableStateOf(false) }
    val reviewedUp = remember { mutableStateOf(false) }
    val savedUp = remember { mutableStateOf(false) }
    val shareError = remember { mutableStateOf<String?>(null) }
    val colorError = remember { mutableStateOf<String?>(null) }
    // A snapshot map, so adding or removing a parameter recomposes readers without replacing the
    // map.
    val variantParams = remember { mutableStateMapOf<String, String>() }
    // Number of photo uploads still in progress.
    val uploading = remember { mutableStateOf(0) }
    val reviewsExpanded = remember { mutableStateOf(false) }
    val openProductId = remember { mutableStateOf<Int?>(null) }
    val sameProducts = remember { mutableStateOf<SameProducts?>(null) }
    val selected = remember { mutableStateOf<Int?>(null) }
    val showReport = remember { mutableStateOf(false) }
    val reportSending = remember { mutableStateOf(false) }
    val reportReason = remember { mutableStateOf<String?>(null) }
    val reportVariant = remember { mutableStateOf<Int?>(null) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }

    // Keyed on productId: reload runs on first composition and again on each id change, cancelling
    // the run for the previous id.
    LaunchedEffect(productId) { reload(container, productId, product, err) }

    // System photo picker, limited to the allowed number of photos.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = photoPickLimit()),
    ) { uris ->
        uploadPickedPhotos(scope, ctx, container, productId, uploading, product, err, uris)
    }

    // Each PushPop layer shows its pushed page over the content below while its key is non-null.
    PushPop(
        selected.value,
        pushed = { id -> SelectedPage(container, scope, productId, product, err, openProductId, selected, id) },
        onPop = { closeSelected(scope, selected, container, productId, product, err) },
    ) {
        // Layers are nested outermost first, so the selected page covers the report sheet, which
        // covers every layer below it.
        PushPop(
            if (showReport.value) true else null,
            pushed = { shown -> ReportSheet(container, scope, productId, showReport, product, err, selected, shown) },
            onPop = { showReport.value = false },
        ) {
            // A Boolean flag becomes true or null because a layer is shown only while its key is
            // non-null.
            PushPop(
                sameProducts.value,
                pushed = { data ->
                    SameProductsListScreen(data, { sameProducts.value = null }) {
                        // The list is cleared before opening a product; this layer sits outside
                        // the opened-product layer, so leaving it set would keep the list drawn
                        // over the product.
                        sameProducts.value = null
                        openProductId.value = it.id
                    }
                },
                onPop = { sameProducts.value = null },
            ) {
                PushPop(
                    openProductId.value,
                    pushed = { id -> OpenedProductPage(container, openProductId, id) },
                    onPop = { openProductId.value = null },
                ) {
                    // Keyed on the loaded product, so the cart sheet stays hidden while product is
                    // null, even when cart is true.
                    PushPop(
                        if (cart.value) product.value else null,
                        pushed = { detail -> CartSheet(container, cart, product, detail) },
                        onPop = { cart.value = false },
                    ) {
                        PushPop(
                            if (showSizeSheet.value) Unit else null,
                            pushed = { SizeSheet(container, productId, showSizeSheet) },
                            onPop = { showSizeSheet.value = false },
                        ) {
                            ProductDetailBody(
                                p,
                                container,
                                scope,
                                ctx,
                                productId,
                                product,
                                auth,
                                onBack,
                                err,
                                shareError,
                                variantParams,
                                pickError,
                                savedUp,
                                reviewedUp,
                                uploading,
                                reviewsExpanded,
                                reportError,
                                reportVariant,
                                reportSending,
                                reportReason,
                                selected,
                                showReport,
                                showReview,
                                deleting,
                                confirmDelete,
                                cart,
                                cartError,
                                sameProducts,
                                openProductId,
                                showSizeSheet,
                                colorError,
                                pickPhotos,
                            )
                        }
                    }
                }
            }
        }
    }
}
