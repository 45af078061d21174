/*
 * Renders one product card and wires every action on it to state shared across the screen.
 * ProductDetailScreen creates all the remembered states and loads the card through reload whenever
 * productId changes. It then stacks PushPop layers so that a deal, the history, the same-products
 * list, another card, the edit form or the new-deal form can cover the body. ProductDetailContent
 * only reads and writes those states. Each tap either flips a flag that opens a dialog or layer,
 * or calls a small launcher that starts a coroutine in the screen scope, which usually ends by
 * writing a fresh ProductDetail back.
 */
package ru.weltalio.app.features.products

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.camera.NativeCameraButton
import ru.weltalio.app.features.camera.PendingShotsRecovery
import ru.weltalio.app.features.deals.DealCreateScreen
import ru.weltalio.app.features.deals.DealDetailScreen
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.donors.DonorDetailScreen
import ru.weltalio.app.features.printing.LabelPrint
import ru.weltalio.app.features.printing.PrinterPickerDialog
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PhotoGridDialog
import ru.weltalio.app.ui.components.PhotoGridItem
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.copyable
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Composable for one card. A nested call with another id serves the same-products drill-down, and
 * each nesting level remembers its own set of states.
 */
@Composable
fun ProductDetailScreen(container: AppContainer, productId: Int, onBack: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Granted permission strings. The content checks them for product.edit, product.price_manage,
    // deal.manage and deal.view. Collecting them as state means a change in grants recomposes the
    // card.
    val auth = container.authStore.granted.collectAsState()

    // Null until the first successful load. While it stays null, the content shows either a
    // spinner or the load error in place of the sections.
    val product = remember { mutableStateOf<ProductDetail?>(null) }
    // Error from a load or an action. It fills the page while there is no card, and sits above the
    // sections once a card is loaded.
    val err = remember { mutableStateOf<String?>(null) }
    // Handed to the photo reordering call and to the grid extra actions. It is drawn as small text
    // above the gallery whenever it is non-null.
    val photoError = remember { mutableStateOf<String?>(null) }
    // Photo id → revision appended to its URL after a rotation, so caches load the new image.
    val photoRevisions = remember { mutableStateMapOf<Int, Long>() }
    // Index into the gallery URL list while the lightbox is open. Setting it back to null closes
    // the lightbox.
    val lightboxIndex = remember { mutableStateOf<Int?>(null) }
    val showPhotoDownload = remember { mutableStateOf(false) }
    val showPhotoGrid = remember { mutableStateOf(false) }
    // Number of photo uploads still in progress.
    val uploading = remember { mutableStateOf(0) }
    // When true, the progress row under the gallery reads «загружаю снимки…» instead of the
    // picked-upload count.
    val uploadingShots = remember { mutableStateOf(false) }
    val donorDialogId = remember { mutableStateOf<Int?>(null) }
    // The deal whose reserve the user asked to release. A non-null value shows the confirmation
    // dialog, and clearing it closes that dialog.
    val dealToRelease = remember { mutableStateOf<CurrentDeal?>(null) }
    // Read to disable Резерв and Сделка and to show «Минуту…» in the deal section. The same state
    // is handed to the reserve and cancel calls.
    val dealBusy = remember { mutableStateOf(false) }
    val dealError = remember { mutableStateOf<String?>(null) }
    // Id of the deal shown in the outermost PushPop layer, above everything else on the card.
    val openedDealId = remember { mutableStateOf<Int?>(null) }
    val showCreateDeal = remember { mutableStateOf(false) }
    val showShelfSheet = remember { mutableStateOf(false) }
    val printing = remember { mutableStateOf(false) }
    val showPrinterPicker = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    // Which comment the edit sheet is open for. Null keeps the sheet closed.
    val editingComment = remember { mutableStateOf<CommentKind?>(null) }
    // Same-products data. A non-null value pushes the list as its own layer.
    val sameProducts = remember { mutableStateOf<SameProducts?>(null) }
    val openProductId = remember { mutableStateOf<Int?>(null) }
    val showHistory = remember { mutableStateOf(false) }
    // Id of the photo being rotated. While it is non-null, onRotatePhoto ignores further rotations
    // and the grid is told it is busy.
    val rotatingPhoto = remember { mutableStateOf<Int?>(null) }

    // Keyed on productId, so a new id cancels the running load and starts another. reload rethrows
    // that cancellation instead of turning it into an error message.
    LaunchedEffect(productId) { reload(container, productId, product, err) }

    // System photo picker, limited to the allowed number of photos.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = photoPickLimit()),
    ) { uris ->
        uploadPickedPhotos(scope, ctx, container, productId, uploading, product, err, uris)
    }

    // Each PushPop layer shows its pushed page over the content below while its key is non-null.
    PushPop(
        openedDealId.value,
        pushed = { id ->
            DealDetailScreen(container, id, { reloadProduct(scope, container, productId, product, err) }, { openedDealId.value = null })
        },
        onPop = {
            openedDealId.value = null
            reloadProduct(scope, container, productId, product, err)
        },
    ) {
        // The history layer uses Unit as its key, because it only needs to be present or absent
        // and carries no data.
        PushPop(
            if (showHistory.value) Unit else null,
            pushed = { ProductHistoryScreen(container, productId) { showHistory.value = false } },
            onPop = { showHistory.value = false },
        ) {
            // Layer for the same-products list. Choosing an item clears this key and sets
            // openProductId, so the list pops and the product layer nested just inside it shows
            // the chosen card.
            PushPop(
                sameProducts.value,
                pushed = { data ->
                    SameProductsListScreen(data, { sameProducts.value = null }) {
                        // Cleared first, so this list layer gives way to the product layer inside
                        // it instead of staying on top.
                        sameProducts.value = null
                        openProductId.value = it.id
                    }
                },
                onPop = { sameProducts.value = null },
            ) {
                // Opens another product card recursively. That card's back button only clears this
                // id, which leaves the current card and its states as they were.
                PushPop(
                    openProductId.value,
                    pushed = { id -> ProductDetailScreen(container, id) { openProductId.value = null } },
                    onPop = { openProductId.value = null },
                ) {
                    // Keyed on the loaded product, so the form stays hidden while it is null.
                    PushPop(
                        if (showEdit.value) product.value else null,
                        pushed = { detail ->
                            ProductEditScreen(container, detail, { showEdit.value = false }) { updated ->
                                product.value = updated
                                // Closing after the assignment lets the content behind the form
                                // recompose with the saved detail at once, without a reload.
                                showEdit.value = false
                            }
                        },
                        onPop = { showEdit.value = false },
                    ) {
                        // «Сделка»: the new-deal form for this product; the created deal opens in the top layer.
                        PushPop(
                            if (showCreateDeal.value) productId else null,
                            pushed = { id ->
                                DealCreateScreen(container, { showCreateDeal.value = false }, listOf(id)) { d ->
                                    showCreateDeal.value = false
                                    // The new deal's id goes to the outermost layer. The deal
                                    // detail therefore covers both the form that just closed and
                                    // the card beneath it.
                                    openedDealId.value = d.id
                                }
                            },
                            onPop = { showCreateDeal.value = false },
                        ) {
                            // Every state is passed down explicitly, and the content composable
                            // remembers none of them. Pushing or popping layers above it therefore
                            // keeps open dialogs, errors and counters intact.
                            ProductDetailContent(
                                p, container, scope, ctx, productId, product, auth, onBack, err, photoError,
                                photoRevisions, lightboxIndex, showPhotoDownload, showPhotoGrid, uploading,
                                uploadingShots, donorDialogId, dealToRelease, dealBusy, dealError, openedDealId,
                                showCreateDeal, showShelfSheet, printing, showPrinterPicker, showEdit,
                                editingComment, sameProducts, openProductId, showHistory, rotatingPhoto, pickPhotos,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Body of the product page: header bar, the scrollable card with its sections,
// and the dialogs and sheets opened from it.
@Composable
private fun ProductDetailContent(
    palette: ThemePalette,
    container: AppContainer,
    scope: CoroutineScope,
    context: Context,
    productId: Int,
    detailState: MutableState<ProductDetail?>,
    permissionsState: State<Set<String>>,
    onBack: () -> Unit,
    errorState: MutableState<String?>,
    photoErrorState: MutableState<String?>,
    photoRevisions: SnapshotStateMap<Int, Long>,
    lightboxIndex: MutableState<Int?>,
    showPhotoDownload: MutableState<Boolean>,
    showPhotoGrid: MutableState<Boolean>,
    pendingUploads: MutableState<Int>,
    uploadingShots: MutableState<Boolean>,
    donorDialogId: MutableState<Int?>,
    dealToRelease: MutableState<CurrentDeal?>,
    dealBusy: MutableState<Boolean>,
    dealError: MutableState<String?>,
    openedDealId: MutableState<Int?>,
    showCreateDeal: MutableState<Boolean>,
    showShelfSheet: MutableState<Boolean>,
    printing: MutableState<Boolean>,
    showPrinterPicker: MutableState<Boolean>,
    showEdit: MutableState<Boolean>,
    editingComment: MutableState<CommentKind?>,
    sameProducts: MutableState<SameProducts?>,
    openProductId: MutableState<Int?>,
    showHistory: MutableState<Boolean>,
    rotatingPhoto: MutableState<Int?>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) {
    // Null while the first load is pending or has failed. Every dialog below that needs the card
    // checks for null or only opens after it exists.
    val detail = detailState.value
    val deleted = detail != null && detail.isDeleted
    // Editing needs both the product.edit grant and a card that is not deleted. A deleted card is
    // read-only even for users who hold the grant.
    val canEdit = permissionsState.value.contains("product.edit") && !deleted

    Column(
        Modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Box(Modifier.align(Alignment.CenterStart)) {
                RoundBarButton(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
            }
            // The title falls back to «Товар» while loading or when the name is empty. The 56 dp
            // side padding keeps it clear of the round buttons at both ends of the bar.
            Text(
                detail?.displayName?.takeIf { it.isNotEmpty() } ?: "Товар",
                modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 56.dp),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A deleted card has no public page to share.
            val shareUrl = ApiConfig.publicPageUrl(detail?.publicUrl)?.takeUnless { deleted }
            // The share button appears only when publicPageUrl yields a URL for this card and the
            // card is live.
            if (shareUrl != null) {
                Box(Modifier.align(Alignment.CenterEnd)) {
                    RoundBarButton(Icons.Default.Share, "Поделиться ссылкой", {
                        shareProductLink(shareUrl, detail, context)
                    })
                }
            }
        }

        // Without a card, a load error replaces the spinner. Once a card exists, errors are shown
        // inside the scroll instead (see below).
        if (detail == null) {
            val error = errorState.value
            if (error != null) {
                Box(Modifier.padding(16.dp)) {
                    ErrorBanner(error)
                }
            } else {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.accent)
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A failed reload or action keeps the last loaded card on screen and shows the
                // message above it, because reload only sets product on success.
                errorState.value?.let { ErrorBanner(it) }

                if (deleted) DeletedCardBanner(detail.deletedAt)

                // Recovery uses the same product:<id> bucket string as the camera button in the
                // photo grid. Its shots go through the same upload-and-reload call. Deleted cards
                // skip it.
                if (!deleted) {
                    PendingShotsRecovery("product:$productId") { shots ->
                        uploadPhotoAndReload(shots, container, productId, detailState, errorState)
                    }
                }

                photoErrorState.value?.let {
                    Text(it, Modifier.fillMaxWidth(), color = palette.brick, fontSize = 12.sp)
                }

                // Gallery URLs come from photoUrl, which drops photos without a media URL and
                // appends rotation revisions. Download is offered only when photos exist, and
                // editing only when canEdit is true.
                PhotoGallery(
                    detail.photos.mapNotNull { photoUrl(photoRevisions, it.effectiveUrl, it.id) },
                    { index -> lightboxIndex.value = index },
                    if (detail.photos.isNotEmpty()) ({ showPhotoDownload.value = true }) else null,
                    if (canEdit) ({ showPhotoGrid.value = true }) else null,
                )

                // The row shows while the picked-upload counter is above zero or shots are
                // uploading. For example, two picked photos still in flight read «загрузка 2…».
                if (pendingUploads.value > 0 || uploadingShots.value) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = palette.accent, strokeWidth = 2.dp)
                        Text(
                            if (uploadingShots.value) "загружаю снимки…" else "загрузка ${pendingUploads.value}…",
                            color = palette.inkSoft,
                            fontSize = 12.sp,
                        )
                    }
                }

                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Product number pill. It is copyable, and an empty string is used when
                        // the number is null so the copy and the text stay in step.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(palette.accentTint, RoundedCornerShape(50))
                                .border(1.dp, palette.accent.copy(alpha = 0.18f), RoundedCornerShape(50))
                                .copyable(detail.productNumber ?: "", "Артикул")
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.Tag, null, Modifier.size(20.dp), tint = palette.accent)
                            Text(
                                detail.productNumber ?: "",
                                color = palette.accent,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        ProductStatusBadge(detail.receiptStatus)
                    }

                    // The long name falls back to the short display name when it is empty. It is
                    // limited to three lines and can be copied under the label «Название».
                    val fullName = detail.fullDisplayName.ifEmpty { detail.displayName }
                    Text(
                        fullName,
                        Modifier.clip(RoundedCornerShape(8.dp)).copyable(fullName, "Название"),
                        color = palette.ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = AppFonts.serif,
                        lineHeight = 29.sp,
                        maxLines = 3,
                    )

                    // The donor chip shows only for a non-empty donor number. copyable receives a
                    // click that opens the donor dialog only when a donor id is present.
                    if (detail.donorNumber.isNotEmpty()) {
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(palette.surface, RoundedCornerShape(50))
                                .copyable(
                                    detail.donorNumber,
                                    "Номер донора",
                                    detail.donor?.let { donorId -> { donorDialogId.value = donorId } },
                                )
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.DirectionsCar, null, Modifier.size(15.dp), tint = palette.inkSoft)
                            Text(
                                "Донор ${detail.donorNumber}",
                                color = palette.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Users with product.price_manage always see the price line, even when the
                        // price is empty, in whatever form moneyDisplay gives an empty value.
                        // Other users see it only when a price is set.
                        if (permissionsState.value.contains("product.price_manage") || !detail.priceRetail.isNullOrEmpty()) {
                            Text(
                                moneyDisplay(detail.priceRetail),
                                color = palette.ink,
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AppFonts.serif,
                                lineHeight = 40.sp,
                            )
                        }
                        // The install cost is appended only if its text parses as a number above
                        // zero. For example, «1500» shows «+ установка …», while «0», null or
                        // unparsable text hide it.
                        detail.installCost?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                            Text(
                                "+ установка ${moneyDisplay(detail.installCost)}",
                                color = palette.inkSoft,
                                fontSize = 12.sp,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // The category chip appears only when ProductLabels.category maps the
                        // stored value to a label.
                        ProductLabels.category(detail.goodsCategory)?.let { category ->
                            Text(
                                category,
                                Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(palette.accentTint)
                                    .padding(horizontal = 9.dp, vertical = 4.dp),
                                color = palette.accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    Text(
                        "Количество: ${detail.quantityText}",
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                val canManageDeals = permissionsState.value.contains("deal.manage")
                val currentDeal = detail.currentDeal
                // Sold and written-off are read from receiptStatus as plain strings. Any other
                // status counts as neither.
                val sold = detail.receiptStatus == "sold"
                val writtenOff = detail.receiptStatus == "written_off"
                val holdsProduct = currentDeal?.holdsProduct == true
                val dealActions = canManageDeals && !writtenOff && !deleted
                // && binds tighter than ||, and dealActions already requires a live card. The row
                // is therefore drawn exactly when the card is not deleted, and dealActions then
                // decides which deal buttons go inside it.
                if (dealActions && (holdsProduct || !sold) || !deleted) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // All buttons share one weight, so the visible ones split the row evenly.
                        // For example, five buttons get a fifth of the width each.
                        val buttonModifier = Modifier.weight(1f)
                        // A deal that holds the product offers only release. Otherwise, unsold
                        // stock offers a quick reserve and a full deal. Sold stock with no holding
                        // deal gets neither.
                        if (dealActions && holdsProduct && currentDeal != null) {
                            ProductActionButton(
                                "Снять резерв", Icons.Default.LockOpen, buttonModifier,
                                color = palette.brick,
                                onClick = { dealToRelease.value = currentDeal },
                            )
                        } else if (dealActions && !sold) {
                            // Both deal-starting buttons are disabled while dealBusy is true, so a
                            // second tap cannot start another call until that flag is cleared.
                            ProductActionButton(
                                "Резерв", Icons.Default.Lock, buttonModifier,
                                filled = true,
                                enabled = !dealBusy.value,
                                onClick = {
                                    reserveProduct(
                                        scope, container, productId, dealBusy, dealError,
                                        detailState, errorState, openedDealId,
                                    )
                                },
                            )
                            ProductActionButton(
                                "Сделка", Icons.Default.AddShoppingCart, buttonModifier,
                                enabled = !dealBusy.value,
                                onClick = { showCreateDeal.value = true },
                            )
                        }
                        if (!deleted) {
                            ProductActionButton(
                                "Полка", Icons.Default.Inventory2, buttonModifier,
                                onClick = { showShelfSheet.value = true },
                            )
                        }
                        // Printing and editing need canEdit. Печать stays disabled from the moment
                        // printLabel sets the printing flag until printProductLabel, which
                        // receives that flag, resets it.
                        if (canEdit) {
                            ProductActionButton(
                                "Печать", Icons.Default.Print, buttonModifier,
                                enabled = !printing.value,
                                onClick = { showPrinterPicker.value = true },
                            )
                            ProductActionButton(
                                "Править", Icons.Default.Edit, buttonModifier,
                                onClick = { showEdit.value = true },
                            )
                        }
                    }
                }

                // The storage row gets the deleted flag along with the shelf code. It opens the
                // same shelf sheet as the Полка button.
                StorageRow(detail.shelfCode, deleted, { showShelfSheet.value = true })

                // The deal section receives plain values rather than states. It draws nothing when
                // there is no deal, no pending call and no error.
                DealSection(
                    detail,
                    permissionsState.value.contains("deal.view"),
                    dealBusy.value,
                    dealError.value,
                    { id -> openedDealId.value = id },
                )

                // Both comments sit in one card, separated by a divider inset 16 dp. Each opens
                // the same edit sheet with a different CommentKind.
                Column(Modifier.fillMaxWidth().glassCard()) {
                    CommentCard("Для клиентов", detail.description ?: "", canEdit, {
                        editingComment.value = CommentKind.CLIENT
                    })
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp)
                            .height(1.dp)
                            .background(palette.border),
                    )
                    CommentCard("Для сотрудников", detail.note ?: "", canEdit, {
                        editingComment.value = CommentKind.STAFF
                    })
                }

                // The video section gets a callback that reloads the whole card from the server,
                // rather than receiving a new detail to assign.
                ProductVideoSection(container, productId, detail.videoUrl, canEdit, {
                    reloadProduct(scope, container, productId, detailState, errorState)
                })

                // Part specs are collected as label/value pairs first. This lets the card be
                // skipped when no spec has a value, and gives the last row no divider (index <
                // lastIndex).
                detail.part?.let { part ->
                    val rows = buildList {
                        part.producer?.takeIf { it.isNotEmpty() }?.let { add("Производитель" to it) }
                        part.producerNumber?.takeIf { it.isNotEmpty() }?.let { add("Номер производителя" to it) }
                        ProductLabels.position(part.position).takeIf { it.isNotEmpty() }?.let { add("Положение" to it) }
                        part.color?.takeIf { it.isNotEmpty() }?.let { add("Цвет" to it) }
                        detail.marking?.takeIf { it.isNotEmpty() }?.let { add("Маркировка" to it) }
                        // Cost price is listed only when it parses to a positive number. Null,
                        // zero or unparsable text leave it out.
                        detail.costPrice?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                            add("Себестоимость" to moneyDisplay(detail.costPrice))
                        }
                        // The rating is shown out of five, for example 4 → «4/5». Zero or null is
                        // skipped.
                        detail.conditionRating?.takeIf { it > 0 }?.let { add("Состояние" to "$it/5") }
                    }
                    if (rows.isNotEmpty()) {
                        Column(Modifier.fillMaxWidth().glassCard()) {
                            DetailSectionHeader("Характеристики")
                            rows.forEachIndexed { index, (label, value) ->
                                DetailRow(label, value, index < rows.lastIndex)
                            }
                        }
                    }
                    // Cross numbers scroll sideways in one row, and each one is copyable on its
                    // own under «Кросс-номер».
                    if (!part.crossNumbers.isNullOrEmpty()) {
                        Column(Modifier.fillMaxWidth().glassCard()) {
                            DetailSectionHeader("Кросс-номера")
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState())
                                    .padding(start = 12.dp, end = 12.dp, bottom = 14.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                for (number in part.crossNumbers) {
                                    Text(
                                        number,
                                        Modifier
                                            .clip(RoundedCornerShape(50))
                                            .copyable(number, "Кросс-номер")
                                            .padding(horizontal = 6.dp, vertical = 5.dp),
                                        color = palette.ink,
                                        fontSize = 15.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                            }
                        }
                    }
                }

                // The wheel card is drawn even when every row is empty, leaving just its header.
                // The diameter gets an R prefix (17 → «R17»), and wear gets a percent sign (35 →
                // «35%») with no emptiness check.
                detail.wheel?.let { wheel ->
                    val rows = buildList {
                        wheel.rimDiameterInch?.takeIf { it.isNotEmpty() }?.let { add("Диаметр диска" to "R$it") }
                        ProductLabels.rimType(wheel.rimType).takeIf { it.isNotEmpty() }?.let { add("Тип диска" to it) }
                        wheel.rimPcd?.takeIf { it.isNotEmpty() }?.let { add("PCD" to it) }
                        wheel.rimProducer?.takeIf { it.isNotEmpty() }?.let { add("Производитель диска" to it) }
                        ProductLabels.tireSeason(wheel.tireSeason).takeIf { it.isNotEmpty() }?.let { add("Сезон" to it) }
                        wheel.tireWearPct?.let { add("Износ протектора" to "$it%") }
                        wheel.tireProducer?.takeIf { it.isNotEmpty() }?.let { add("Производитель шины" to it) }
                    }
                    Column(Modifier.fillMaxWidth().glassCard()) {
                        DetailSectionHeader("Шина/диск")
                        rows.forEachIndexed { index, (label, value) ->
                            DetailRow(label, value, index < rows.lastIndex)
                        }
                    }
                }

                // The service card lists the duration in minutes (45 → «45 мин») and the cost
                // price when it is positive. The card is drawn even if both are missing.
                detail.service?.let { service ->
                    val rows = buildList {
                        service.durationMinutes?.let { add("Длительность" to "$it мин") }
                        detail.costPrice?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                            add("Себестоимость" to moneyDisplay(detail.costPrice))
                        }
                    }
                    Column(Modifier.fillMaxWidth().glassCard()) {
                        DetailSectionHeader("Услуга")
                        rows.forEachIndexed { index, (label, value) ->
                            DetailRow(label, value, index < rows.lastIndex)
                        }
                    }
                }

                // The same-products lookup needs a producer number. It is skipped for deleted
                // cards, for cards with no part, and for parts whose producer number is null or
                // empty.
                if (!deleted && !detail.part?.producerNumber.isNullOrEmpty()) {
                    SameProductsCard(
                        container,
                        productId,
                        { sameProducts.value = it },
                        { openProductId.value = it.id },
                    )
                }

                if (detail.applicability.isNotEmpty()) {
                    // Expansion is remembered per product id, so switching this composable to
                    // another card starts it collapsed again.
                    var expanded by remember(detail.id) { mutableStateOf(false) }
                    val total = detail.applicability.size
                    // Collapsed list shows the first three vehicles only.
                    val shown = if (expanded) detail.applicability else detail.applicability.take(3)
                    Column(Modifier.fillMaxWidth().glassCard().padding(bottom = 6.dp)) {
                        // The header shows the full vehicle count even while the list is
                        // collapsed.
                        DetailSectionHeader("Применимость · $total")
                        shown.forEach { item ->
                            Row(
                                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Icon(
                                    Icons.Default.DirectionsCar, null,
                                    Modifier.padding(top = 2.dp).size(18.dp),
                                    tint = palette.accent,
                                )
                                Column {
                                    Text(
                                        "${item.brandName} ${item.modelName}".trim(),
                                        color = palette.ink,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // The subline joins generation, years, body code (or body name
                                    // when the code is empty) and the engine, which is included
                                    // only when engineMatters is true. Empty parts are dropped, so
                                    // only years and a body give «years · body».
                                    val subline = listOf(
                                        item.generationName,
                                        item.generationYears,
                                        item.bodyCodeDisplay.ifEmpty { item.bodyName },
                                        if (item.engineMatters == true) item.engineName else "",
                                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                                    if (subline.isNotEmpty()) {
                                        Text(subline, color = palette.inkSoft, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                        // The toggle appears only when there are more than three vehicles. With 7
                        // vehicles it reads «Показать ещё 4».
                        if (total > 3) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { expanded = !expanded }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = palette.accent,
                                )
                                Text(
                                    if (expanded) "Свернуть" else "Показать ещё ${total - 3}",
                                    color = palette.accent,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }

                // The donor row label is what remains of the full name after the short name. For
                // example, display «Фара» and full «Фара левая» give «левая».
                detail.donor?.let { donorId ->
                    DonorCardRow(
                        detail.fullDisplayName.removePrefix(detail.displayName).trim(),
                        detail.donorNumber,
                        { donorDialogId.value = donorId },
                    )
                }

                // canEdit covers live cards and the second test covers deleted ones. Together they
                // mean anyone with product.edit sees the history row.
                if (canEdit || (deleted && permissionsState.value.contains("product.edit"))) {
                    HistoryRow { showHistory.value = true }
                }

                // Choosing a target hands it to printLabel, which closes this dialog itself before
                // starting the print.
                if (showPrinterPicker.value) {
                    PrinterPickerDialog(
                        container,
                        { showPrinterPicker.value = false },
                        { target ->
                            printLabel(scope, showPrinterPicker, printing, context, container, productId, target)
                        },
                    )
                }

                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // The lightbox builds its list with the same photoUrl mapping as the gallery, so the index
    // from a gallery tap points at the same photo.
    lightboxIndex.value?.let { index ->
        PhotoLightbox(
            detail?.photos?.mapNotNull { photoUrl(photoRevisions, it.effectiveUrl, it.id) } ?: emptyList(),
            index,
            { lightboxIndex.value = null },
        )
    }

    // Opened only from CommentCard buttons, which exist only once a card is loaded. The saved
    // detail replaces the card and closes the sheet without a reload.
    editingComment.value?.let { kind ->
        CommentEditSheet(
            container,
            detail!!,
            kind,
            { editingComment.value = null },
            { updated ->
                detailState.value = updated
                editingComment.value = null
            },
        )
    }

    // Full-width dialog hosting the donor screen. Both dismissing it and the donor screen's back
    // action clear donorDialogId.
    donorDialogId.value?.let { donorId ->
        Dialog(
            onDismissRequest = { donorDialogId.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            DonorDialogContent(palette, container, donorId, donorDialogId)
        }
    }

    // Confirmation for releasing a reserve. The deal captured here stays usable after
    // releaseReserve clears the state that shows this dialog.
    dealToRelease.value?.let { deal ->
        AlertDialog(
            onDismissRequest = { dealToRelease.value = null },
            confirmButton = {
                TextButton({
                    releaseReserve(
                        scope, dealToRelease, container, deal, dealBusy, dealError,
                        productId, detailState, errorState,
                    )
                }) {
                    Text("Снять резерв", color = palette.brick)
                }
            },
            dismissButton = {
                TextButton({ dealToRelease.value = null }) {
                    Text("Отмена", color = palette.accent)
                }
            },
            title = { ReleaseReserveTitle() },
            text = {
                Text(
                    "Сделка ${deal.number} будет отменена, товар вернётся в продажу и снова уйдёт в выгрузки. Отменить это нельзя.",
                )
            },
        )
    }

    // The shelf sheet writes the updated detail straight back and closes, with no reload from the
    // server.
    if (showShelfSheet.value && detail != null) {
        AssignShelfSheet(
            container,
            detail,
            { showShelfSheet.value = false },
            { updated ->
                detailState.value = updated
                showShelfSheet.value = false
            },
        )
    }

    // The download dialog receives the raw photo list, not the revisioned URLs, together with the
    // product number (empty if null).
    if (showPhotoDownload.value && detail != null) {
        PhotoDownloadDialog(container, detail.photos, detail.productNumber ?: "", { showPhotoDownload.value = false })
    }

    if (showPhotoGrid.value && detail != null) {
        // The subtitle is dropped when the product number is null or blank, so the grid shows only
        // the count title.
        val subtitle = detail.productNumber?.takeUnless { it.isBlank() }?.let { "Товар $it" }
        // Grid items are keyed by photo id as text. The rotate, delete and reorder handlers parse
        // those keys back to find photos. A blank thumbnail falls back to the full image URL.
        PhotoGridDialog(
            "Фотографий ${detail.photos.size}",
            subtitle,
            null,
            detail.photos.map { photo ->
                PhotoGridItem(
                    photo.id.toString(),
                    photoUrl(photoRevisions, photo.thumbnailUrl.ifBlank { photo.effectiveUrl }, photo.id),
                    photoUrl(photoRevisions, photo.effectiveUrl, photo.id),
                )
            },
            "Готово",
            "Закрыть",
            false,
            rotatingPhoto.value != null,
            "Поворачиваю…",
            { item, degrees ->
                onRotatePhoto(
                    detail, scope, rotatingPhoto, photoRevisions, container, context,
                    productId, detailState, errorState, item, degrees,
                )
            },
            false,
            { selected -> onPhotosSelected(scope, container, productId, detailState, errorState, selected) },
            "Изменить порядок",
            { ordered ->
                reorderPhotos(detail, scope, detailState, container, photoErrorState, productId, errorState, ordered)
            },
            {
                // The extra actions get the photo picker and the upload progress states, so
                // shots taken from the grid feed the same progress row shown under the gallery.
                PhotoGridExtraActions(
                    palette, photoPicker, productId, scope, container, pendingUploads,
                    uploadingShots, showPhotoGrid, photoErrorState, detailState, errorState,
                )
            },
            { showPhotoGrid.value = false },
            { showPhotoGrid.value = false },
        )
    }
}

/**
 * Sends the public link as plain text through a chooser. The product name is added as the subject
 * only when it is non-empty.
 */
private fun shareProductLink(shareText: String, product: ProductDetail?, context: Context) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        product?.displayName?.takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    // Any exception while starting the chooser switches to the clipboard fallback, so the link is
    // never lost silently.
    runCatching {
        context.startActivity(Intent.createChooser(intent, "Поделиться товаром"))
    }.onFailure {
        // No app can handle the share intent: copy the link instead
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Ссылка на товар", shareText))
        Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }
}

private fun selectCurrentDeal(deal: CurrentDeal, currentDealState: MutableState<CurrentDeal?>) {
    setCurrentDeal(currentDealState, deal)
}

/**
 * Starts the quick reserve in the screen scope so the tap returns at once. dealQuickReserve
 * receives the busy, error, product and openedDealId states.
 */
private fun reserveProduct(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    dealBusy: MutableState<Boolean>,
    dealError: MutableState<String?>,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
    openedDealId: MutableState<Int?>,
) {
    scope.launch { dealQuickReserve(container, productId, dealBusy, dealError, product, error, openedDealId) }
}

/**
 * Non-suspending wrapper around reload, used by callbacks that cannot suspend: the deal layer's
 * change and pop handlers and the video section.
 */
private fun reloadProduct(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    scope.launch { reload(container, productId, product, error) }
}

private fun isToggled(state: MutableState<Boolean>): Boolean = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closing the picker before launching means one choice in the dialog leads to exactly one print
 * call.
 */
private fun printLabel(
    scope: CoroutineScope,
    printerPickerOpen: MutableState<Boolean>,
    printing: MutableState<Boolean>,
    context: Context,
    container: AppContainer,
    productId: Int,
    target: LabelPrint.PrintTarget?,
) {
    printerPickerOpen.value = false
    // Set here, before the coroutine is even scheduled, so Печать turns disabled on the same frame
    // as the tap.
    printing.value = true
    // printProductLabel clears the printing flag set above once the label is sent; its toast needs
    // the main thread.
    scope.launch(Dispatchers.Main) { printProductLabel(context, container, productId, target, printing) }
}

/**
 * Fills the dialog with the screen background, so nothing behind the full-size dialog shows
 * through the donor screen.
 */
@Composable
private fun DonorDialogContent(
    palette: ThemePalette,
    container: AppContainer,
    donorId: Int,
    selectedDonorState: MutableState<Int?>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        DonorDetailScreen(container = container, donorId = donorId, onBack = { selectedDonorState.value = null })
    }
}

private fun releaseReserve(
    scope: CoroutineScope,
    currentDealState: MutableState<CurrentDeal?>,
    container: AppContainer,
    deal: CurrentDeal,
    dealBusy: MutableState<Boolean>,
    dealError: MutableState<String?>,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    // The confirmation is closed at once, before the deal is cancelled in the background.
    setCurrentDeal(currentDealState, null)
    // cancelDeal gets the deal value directly, because the state holding it was already cleared
    // above.
    scope.launch { cancelDeal(container, deal, dealBusy, dealError, productId, product, error) }
}

/**
 * Maps a grid item back to a photo by comparing the photo id text with the item key. An unknown
 * key does nothing.
 */
private fun onRotatePhoto(
    detail: ProductDetail,
    scope: CoroutineScope,
    busyPhotoState: MutableState<Int?>,
    cacheBust: SnapshotStateMap<Int, Long>,
    container: AppContainer,
    context: Context,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
    item: PhotoGridItem,
    degrees: Int,
) {
    val photo = detail.photos.firstOrNull { it.id.toString() == item.key }
    // Only one photo is processed at a time
    if (photo != null && busyPhotoState.value == null) {
        // Set before the launch, so a second rotation during this one fails the guard above. The
        // same state and the revision map are handed to rotatePhotoAndRefresh.
        busyPhotoState.value = photo.id
        // Every URL under which the photo may be cached
        val urls = listOfNotNull(
            ApiConfig.mediaUrl(photo.effectiveUrl),
            ApiConfig.mediaUrl(photo.thumbnailUrl),
            photoUrl(cacheBust, photo.effectiveUrl, photo.id),
            photoUrl(cacheBust, photo.thumbnailUrl.ifBlank { photo.effectiveUrl }, photo.id),
        )
        scope.launch {
            rotatePhotoAndRefresh(container, photo, context, urls, cacheBust, productId, product, error, busyPhotoState)
        }
    }
}

/**
 * Keys that do not parse as integers are dropped. An empty selection still launches
 * deletePhotosAndReload, with an empty id list.
 */
private fun onPhotosSelected(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
    doomed: List<PhotoGridItem>,
) {
    val ids = doomed.mapNotNull { it.key.toIntOrNull() }
    scope.launch { deletePhotosAndReload(ids, container, productId, product, error) }
}

/**
 * Adds a gallery button and a camera button to the photo grid. Both upload into this product and
 * feed the progress states shown under the gallery.
 */
@Composable
private fun RowScope.PhotoGridExtraActions(
    palette: ThemePalette,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    productId: Int,
    scope: CoroutineScope,
    container: AppContainer,
    uploadProgress: MutableState<Int>,
    uploadingShots: MutableState<Boolean>,
    isPhotoDialogOpen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    val buttonShape = RoundedCornerShape(11.dp)

    // Сначала описываем визуальное оформление через Box + Icon
    Box(
        modifier = Modifier
            .clip(buttonShape)
            .background(palette.accentTint, buttonShape)
            .clickable(enabled = uploadProgress.value == 0) {
                // Launches the screen's multi-photo picker restricted to images. Its results go
                // through uploadPickedPhotos with the same counter this button checks, so the
                // button stays inactive while that counter is above zero.
                photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            .padding(horizontal = 16.dp, vertical = 13.dp)
    ) {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = "Добавить из галереи",
            modifier = Modifier.size(20.dp),
            tint = palette.accent
        )
    }

    // Shots go to this product's photos one by one; each upload reloads the card.
    NativeCameraButton(
        title = if (uploadProgress.value > 0) "Загрузка ${uploadProgress.value}…" else "Сделать фото",
        nativeOn = uploadProgress.value == 0,
        bucket = "product:$productId",
        onCaptured = { bytes -> uploadPhotoAndReload(bytes, container, productId, product, error) },
    )
}

/**
 * Reorders the card locally, then asks the server to match.
 */
private fun reorderPhotos(
    detail: ProductDetail,
    scope: kotlinx.coroutines.CoroutineScope,
    detailState: MutableState<ProductDetail?>,
    container: AppContainer,
    photoOrderError: MutableState<String?>,
    productId: Int,
    errorState: MutableState<String?>,
    items: List<PhotoGridItem>
) {
    // Listed items come first in the order given. Items whose key matches no photo are dropped.
    val selected = items.mapNotNull { item -> detail.photos.firstOrNull { it.id.toString() == item.key } }
    // Photos missing from the list keep their old relative order after the listed ones.
    val merged = selected + detail.photos.filter { photo -> selected.none { it.id == photo.id } }
    // sortOrder is renumbered from zero. For example, photos A, B, C with items C, A give C=0,
    // A=1, B=2.
    val reordered = merged.mapIndexed { index, photo -> photo.copy(sortOrder = index) }
    // The card is updated before the server call, so the new order shows at once.
    // reorderPhotosAndReload receives the same merged list.
    detailState.value = detail.copy(photos = reordered)
    scope.launch { reorderPhotosAndReload(merged, container, photoOrderError, productId, detailState, errorState) }
}

// The deal section of the product detail screen. It shows the current deal,
// its copyable number, state badge and customer, and the access, wait and error notices.
@Composable
private fun DealSection(
    detail: ProductDetail,
    hasAccess: Boolean,
    isWaiting: Boolean,
    errorMessage: String?,
    onDealClick: (Int) -> Unit,
) {
    val p = Theme.palette
    val deal = detail.currentDeal
    // A deal that holds the product gets the warning colour on its state badge. Other deals use
    // the accent.
    val holdsProduct = deal?.holdsProduct == true

    // Nothing to show: no deal, nothing pending and no error.
    if (deal == null && !isWaiting && errorMessage == null) return

    Column(modifier = Modifier.fillMaxWidth().glassCard()) {
        DetailSectionHeader("Сделка")
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (deal != null) {
                // The deal number is copyable. Tapping opens the deal only with deal.view access,
                // because copyable receives null otherwise.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .copyable(
                            value = deal.number,
                            what = "Номер сделки",
                            onClick = if (hasAccess) ({ onDealClick(deal.id) }) else null,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = deal.number.ifEmpty { "Сделка" },
                                color = p.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                            )
                            if (deal.stateDisplay.isNotEmpty()) {
                                val c = if (holdsProduct) p.warning else p.accent
                                Text(
                                    text = deal.stateDisplay,
                                    color = c,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(50))
                                        .background(c.copy(alpha = 0.14f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            }
                        }
                        if (deal.customer.isNotEmpty()) {
                            Text(text = deal.customer, color = p.inkSoft, fontSize = 13.sp)
                        }
                    }
                    if (hasAccess) ChevronIcon()
                }
                // Without access, the row stays copyable but shows no chevron, and this note
                // explains why it does not open.
                if (!hasAccess) {
                    Text(
                        text = "Открыть сделку не позволяет доступ — нужно право «Сделки».",
                        color = p.inkSoft,
                        fontSize = 12.sp,
                    )
                }
            }
            // Shown while the caller's dealBusy flag is true, even when no deal is loaded yet.
            if (isWaiting) Text(text = "Минуту…", color = p.inkSoft, fontSize = 12.sp)
            if (errorMessage != null) ErrorBanner(errorMessage)
        }
    }
}

// Banner drawn for a deleted card, with its icon, title, deletion date and note.
@Composable
private fun DeletedCardBanner(deletedAt: String?) {
    val p = Theme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.brickSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Default.Delete, null, tint = p.brick, modifier = Modifier.size(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Text(
                "Карточка удалена — только просмотр",
                color = p.brick, fontWeight = FontWeight.Bold, fontSize = 15.sp
            )
            // The deletion date line appears only when ProductLabels.deletedDate returns a value
            // for deletedAt.
            ProductLabels.deletedDate(deletedAt)?.let {
                Text(
                    "Удалена $it", color = p.ink, fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            }
            Text(
                "Править, фотографировать, печатать и продавать её нельзя. " +
                    "Кто и когда удалил — в «Истории изменений» внизу.",
                color = p.inkSoft, fontSize = 12.sp
            )
        }
    }
}

// Draws one comment block: a title row with an optional edit action,
// then either the comment text or a placeholder that can be tapped when editable.
@Composable
private fun CommentCard(title: String, comment: String, editable: Boolean, onClick: () -> Unit) {
    val p = Theme.palette
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f),
                color = p.inkSoft,
                fontFamily = AppFonts.serif,
                fontSize = 15.sp,
            )
            if (editable) {
                // The icon shows an add sign for an empty comment and a pencil otherwise. Both
                // call the same onClick.
                Icon(
                    imageVector = if (comment.isEmpty()) Icons.Default.AddCircleOutline else Icons.Default.Edit,
                    contentDescription = "Изменить",
                    tint = p.accent,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onClick)
                        .padding(8.dp)
                        .size(18.dp),
                )
            }
        }
        // A non-empty comment is copyable under the card title, for example «Для клиентов».
        if (comment.isNotEmpty()) {
            Text(
                comment,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .copyable(comment, title),
                color = p.ink,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
        } else {
            // The placeholder is tappable only when editable, and it then opens the same editor as
            // the icon.
            Text(
                if (editable) "Добавить комментарий" else "Нет комментария",
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = editable, onClick = onClick),
                color = p.inkSoft,
                fontSize = 16.sp,
                fontStyle = FontStyle.Italic,
            )
        }
    }
}

// Photo gallery of the product detail screen. It draws an empty placeholder when there
// are no photos, otherwise a swipeable pager with overlay buttons and a page indicator.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGallery(
    urls: List<String>, onTap: (Int) -> Unit,
    onDownload: (() -> Unit)? = null, onEdit: (() -> Unit)? = null
) {
    val pal = Theme.palette
    // With no URLs, the dashed placeholder replaces the pager, and the function returns before any
    // pager state is created.
    if (urls.isEmpty()) {
        // Empty placeholder — a tappable "add photo" target when the caller can edit.
        Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(20.dp))
            .background(pal.accentTint.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .drawBehind {
                // Dashed outline with 6 dp dashes, 5 dp gaps and a 1.5 dp stroke, following the 20
                // dp corners of the box.
                drawRoundRect(
                    pal.accent.copy(alpha = 0.25f), cornerRadius = CornerRadius(20.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx())
                        )
                    )
                )
            }
            .clickable(enabled = onEdit != null) { onEdit?.invoke() },
            contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.PhotoCamera, null,
                    tint = pal.accent, modifier = Modifier.size(34.dp))
                Text(if (onEdit != null) "Добавить фото" else "Фото нет", fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (onEdit != null) pal.accent else pal.inkSoft)
            }
        }
        return
    }
    // The page count is read through a lambda, so the pager follows changes in list size without
    // being recreated.
    val state = rememberPagerState(pageCount = { urls.size })
    Column(horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(20.dp))) {
            // Each page reports its own index to onTap. The screen uses that index for the
            // lightbox, which builds the same URL list.
            HorizontalPager(state, Modifier.fillMaxSize()) { page ->
                AsyncImage(model = urls[page], contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().background(pal.border)
                        .clickable { onTap(page) })
            }
            // Horizontal row of overlay buttons at the bottom end: download first
            // (leftmost), edit second (rightmost). Each label shows its action.
            Row(Modifier.align(Alignment.BottomEnd).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                if (onDownload != null)
                    // The download label carries the photo count, for example «Скачать фото — 3».
                    PhotoOverlayButton(Icons.Default.Download, "Скачать фото — ${urls.size}",
                        onDownload)
                if (onEdit != null)
                    PhotoOverlayButton(Icons.Default.AddPhotoAlternate, "Редактировать фотографии",
                        onEdit)
            }
        }
        // Dots and the «n/total» counter show only for two or more photos. currentPage is
        // zero-based, hence the +1: the first page reads «1/3».
        if (urls.size > 1) Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Row(Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically) {
                for (i in urls.indices) Box(Modifier.size(6.dp)
                    .background(if (i == state.currentPage) pal.accent else pal.inkSoft.copy(alpha = 0.3f), CircleShape))
            }
            Text("${state.currentPage + 1}/${urls.size}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = pal.inkSoft, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

// This excerpt of the product detail screen file holds the circular photo overlay button,
// a click relay for the photo gallery, and small helpers that read or write screen state.

@Composable
private fun PhotoOverlayButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The box carries the description and the icon has none, so accessibility services read the
    // label once.
    val t = Theme.palette
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(t.surface.copy(alpha = 0.82f))
            .border(0.5.dp, Color.White.copy(alpha = 0.5f), CircleShape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = t.ink, modifier = Modifier.size(20.dp))
    }
}

private fun onPhotoIndexClick(onPhotoClick: (Int) -> Unit, index: Int) =
    onPhotoClick(index)

private fun readStringSet(state: State<Set<String>>): Set<String> =
    state.value

private fun setProductDetail(state: MutableState<ProductDetail?>, v: ProductDetail?) { state.value = v }

private fun setTitle(state: MutableState<String>, v: String) { state.value = v }

private fun setSelectedIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setCommentKind(state: MutableState<CommentKind>, v: CommentKind) { state.value = v }

internal fun setCommentText(state: MutableState<String>, v: String) { state.value = v }

internal fun setSelectedPhoto(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setTabIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

private fun setSameProducts(state: MutableState<SameProducts>, v: SameProducts) { state.value = v }

internal fun setSheetIndex(state: MutableState<Int?>, v: Int?) { state.value = v }

internal fun setReplyText(state: MutableState<String>, v: String) { state.value = v }

/**
 * Used by releaseReserve to clear dealToRelease, which closes the confirmation dialog.
 */
private fun setCurrentDeal(state: MutableState<CurrentDeal?>, v: CurrentDeal?) { state.value = v }

private fun setQuantity(state: MutableState<Int?>, v: Int?) { state.value = v }

/** Loads the card into [product]; a failure other than cancellation goes to [error]. */
internal suspend fun reload(
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    // Cancellation is rethrown before the generic catch. Leaving the screen or changing productId
    // therefore never shows an error.
    try {
        // The error is cleared only after a successful load. A failure keeps the previous card and
        // only sets the message.
        product.value = ProductsApi.detail(container.apiClient, productId)
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // humanized turns the exception into the message shown in ErrorBanner.
        error.value = e.humanized()
    }
}

/** Each picked photo is compressed and uploaded on its own; [uploading] counts those in flight. */
private fun uploadPickedPhotos(
    scope: CoroutineScope,
    context: Context,
    container: AppContainer,
    productId: Int,
    uploading: MutableState<Int>,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
    uris: List<Uri>,
) {
    // One coroutine per URI, so picked photos upload concurrently and each reload runs on its own.
    // An empty list, such as a cancelled picker, starts nothing.
    for (uri in uris) {
        scope.launch { uploadPhotoAndReload(context, uri, container, productId, uploading, product, error) }
    }
}

/** Media URL of a photo, with `v=<revision>` once it was rotated so caches load it anew. */
internal fun photoUrl(revisions: SnapshotStateMap<Int, Long>, raw: String, photoId: Int): String? {
    // A photo whose raw path gives no media URL yields null, and every photo list here drops such
    // photos with mapNotNull.
    val url = ApiConfig.mediaUrl(raw) ?: return null
    val revision = revisions[photoId] ?: return url
    // The revision joins with & when the URL already has a query. For example, a URL ending in
    // a.jpg with revision 5 ends in a.jpg?v=5, and one ending in a.jpg?w=1 ends in a.jpg?w=1&v=5.
    return url + (if ('?' in url) "&" else "?") + "v=$revision"
}

/**
 * Title of the release-reserve confirmation dialog.
 */
@Composable
private fun ReleaseReserveTitle() {
    Text("Снять резерв?")
}
