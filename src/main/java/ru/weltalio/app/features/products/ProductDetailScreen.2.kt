package ru.weltalio.app.features.products

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.CoroutineScope

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.camera.PendingShotsRecovery
import ru.weltalio.app.features.printing.PrinterPickerDialog
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PhotoGridDialog
import ru.weltalio.app.ui.components.PhotoGridItem
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.components.copyable
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.ThemePalette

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
    photoUrls: SnapshotStateMap<Int, String>,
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
    cameraLauncher: ManagedActivityResultLauncher<*, *>,
) {
    val detail = detailState.value
    val deleted = detail != null && detail.isDeleted
    // Editing needs the product.edit permission and a card that is not deleted. While detail is
    // still loading, deleted is false, so canEdit follows the permission alone.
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
            // An empty or missing name falls back to "Товар", so the bar never shows a blank
            // title.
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
            if (shareUrl != null) {
                Box(Modifier.align(Alignment.CenterEnd)) {
                    RoundBarButton(Icons.Default.Share, "Поделиться ссылкой", {
                        shareProductLink(shareUrl, detail, context)
                    })
                }
            }
        }

        // Until detail arrives, the page shows a spinner, or the error in its place once one is
        // set.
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
                // An error set after detail has loaded is shown above the card, and the loaded
                // detail stays on screen.
                errorState.value?.let { ErrorBanner(it) }

                if (deleted) DeletedCardBanner(detail.deletedAt)

                if (!deleted) {
                    // The recovery key includes the product id, so recovery is scoped to this
                    // product. Deleted cards skip it.
                    PendingShotsRecovery("product:$productId") { shots ->
                        recoverPendingShots(container, productId, detailState, errorState, shots)
                    }
                }

                photoErrorState.value?.let {
                    Text(it, Modifier.fillMaxWidth(), color = palette.brick, fontSize = 12.sp)
                }

                // Photos whose URL photoUrl cannot resolve are dropped here, so gallery indices
                // can differ from detail.photos indices. The lightbox below builds the same
                // filtered list, which keeps a tapped index pointing at the same photo, so change
                // both together.
                PhotoGallery(
                    detail.photos.mapNotNull { photoUrl(photoUrls, it.effectiveUrl, it.id) },
                    { index -> lightboxIndex.value = index },
                    if (detail.photos.isNotEmpty()) ({ showPhotoDownload.value = true }) else null,
                    if (canEdit) ({ showPhotoGrid.value = true }) else null,
                )

                // uploadingShots takes precedence in the label. Otherwise the count of pending
                // uploads is shown, for example "загрузка 2…".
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
                        // With no product number, the chip shows and copies an empty string.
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

                    // Falls back to the short name when the full name is empty.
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

                    // The donor chip appears only with a donor number. Tapping it also opens the
                    // donor dialog when a donor id is known. Otherwise it only copies the number.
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
                        // Users who manage prices see the price slot even when it is empty, so an
                        // unset price is visible to them. Other users see it only when a price
                        // exists.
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
                        // Install cost appears only when it parses to a number above zero. A
                        // blank, unparseable or zero value hides the line.
                        detail.installCost?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                            Text(
                                "+ установка ${moneyDisplay(detail.installCost)}",
                                color = palette.inkSoft,
                                fontSize = 12.sp,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // The category chip appears only when ProductLabels.category returns a
                        // label for the code.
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
                val sold = detail.receiptStatus == "sold"
                val writtenOff = detail.receiptStatus == "written_off"
                val holdsProduct = currentDeal?.holdsProduct == true
                val dealActions = canManageDeals && !writtenOff && !deleted
                // Since dealActions already requires !deleted, this condition holds exactly when
                // the card is not deleted. The deal part only decides which buttons appear inside
                // the row.
                if (dealActions && (holdsProduct || !sold) || !deleted) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One weighted modifier is shared by every button, so however many are
                        // shown, they split the row width equally.
                        val buttonModifier = Modifier.weight(1f)
                        // A deal that holds the product offers only release. Without a hold,
                        // Reserve and Deal appear only for unsold items, so a sold item with no
                        // holding deal gets no deal buttons at all.
                        if (dealActions && holdsProduct && currentDeal != null) {
                            ProductActionButton(
                                "Снять резерв", Icons.Default.LockOpen, buttonModifier,
                                tint = palette.brick,
                                onClick = { dealToRelease.value = currentDeal },
                            )
                        } else if (dealActions && !sold) {
                            // Reserve and Deal are disabled while dealBusy is true, so a second
                            // tap cannot start another deal request on top of the first.
                            ProductActionButton(
                                "Резерв", Icons.Default.Lock, buttonModifier,
                                primary = true,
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
                        // Shelf assignment is offered for any card that is not deleted, whatever
                        // the deal permissions.
                        if (!deleted) {
                            ProductActionButton(
                                "Полка", Icons.Default.Inventory2, buttonModifier,
                                onClick = { showShelfSheet.value = true },
                            )
                        }
                        // Printing and editing both need canEdit. Print stays disabled while
                        // printing is true.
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

                StorageRow(detail.shelfCode, deleted, { showShelfSheet.value = true })

                DealSection(
                    detail,
                    permissionsState.value.contains("deal.view"),
                    dealBusy.value,
                    dealError.value,
                    { id -> openedDealId.value = id },
                )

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

                ProductVideoSection(container, productId, detail.videoUrl, canEdit, {
                    reloadProduct(scope, container, productId, detailState, errorState)
                })

                detail.part?.let { part ->
                    val rows = buildList {
                        part.producer?.takeIf { it.isNotEmpty() }?.let { add("Производитель" to it) }
                        part.producerNumber?.takeIf { it.isNotEmpty() }?.let { add("Номер производителя" to it) }
                        ProductLabels.position(part.position).takeIf { it.isNotEmpty() }?.let { add("Положение" to it) }
                        part.color?.takeIf { it.isNotEmpty() }?.let { add("Цвет" to it) }
                        detail.marking?.takeIf { it.isNotEmpty() }?.let { add("Маркировка" to it) }
                        // Cost price is listed only when it parses as a positive number, the same
                        // rule the service card uses below.
                        detail.costPrice?.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                            add("Себестоимость" to moneyDisplay(detail.costPrice))
                        }
                        // Ratings of zero or less count as unset. A rating of 4 shows as "4/5".
                        detail.conditionRating?.takeIf { it > 0 }?.let { add("Состояние" to "$it/5") }
                    }
                    // The characteristics card is drawn only when at least one field has a value.
                    // Cross-numbers get their own card below.
                    if (rows.isNotEmpty()) {
                        Column(Modifier.fillMaxWidth().glassCard()) {
                            DetailSectionHeader("Характеристики")
                            // Each row but the last gets a divider beneath it.
                            rows.forEachIndexed { index, (label, value) ->
                                DetailRow(label, value, index < rows.lastIndex)
                            }
                        }
                    }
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

                detail.wheel?.let { wheel ->
                    val rows = buildList {
                        // The diameter gets an "R" prefix, so "16" shows as "R16".
                        wheel.rimDiameterInch?.takeIf { it.isNotEmpty() }?.let { add("Диаметр диска" to "R$it") }
                        ProductLabels.rimType(wheel.rimType).takeIf { it.isNotEmpty() }?.let { add("Тип диска" to it) }
                        wheel.rimPcd?.takeIf { it.isNotEmpty() }?.let { add("PCD" to it) }
                        wheel.rimProducer?.takeIf { it.isNotEmpty() }?.let { add("Производитель диска" to it) }
                        ProductLabels.tireSeason(wheel.tireSeason).takeIf { it.isNotEmpty() }?.let { add("Сезон" to it) }
                        // Wear is shown whenever present, including 0, which reads "0%".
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

                detail.service?.let { service ->
                    val rows = buildList {
                        service.durationMinutes?.let { add("Длительность" to "$it мин") }
                        // Cost price here follows the same positive-number rule as in the
                        // characteristics card.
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

                // A card with no part, or a part without a producer number, has nothing to match
                // on, so the same-products card is skipped. Deleted cards skip it too.
                if (!deleted && !detail.part?.producerNumber.isNullOrEmpty()) {
                    SameProductsCard(
                        container,
                        productId,
                        { sameProducts.value = it },
                        { openProductId.value = it.id },
                    )
                }

                if (detail.applicability.isNotEmpty()) {
                    // Keyed on detail.id, so opening another product starts collapsed, while a
                    // reload of the same product keeps the current choice.
                    var expanded by remember(detail.id) { mutableStateOf(false) }
                    val total = detail.applicability.size
                    // Collapsed list shows the first three vehicles only.
                    val shown = if (expanded) detail.applicability else detail.applicability.take(3)
                    Column(Modifier.fillMaxWidth().glassCard().padding(bottom = 6.dp)) {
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
                                    // trim removes the gap left when the brand or the model is
                                    // empty.
                                    Text(
                                        "${item.brandName} ${item.modelName}".trim(),
                                        color = palette.ink,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // Empty pieces are dropped before joining, so missing fields
                                    // leave no stray separators. The engine is listed only when
                                    // engineMatters is true, and the body falls back to bodyName
                                    // when bodyCodeDisplay is empty.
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
                        // The toggle exists only when something is hidden. With 8 vehicles it
                        // reads "Показать ещё 5".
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

                // The row text is the full name with the short display name cut from its front.
                // For the full name "Фара Camry 2015" and the display name "Фара", it is "Camry
                // 2015".
                detail.donor?.let { donorId ->
                    DonorCardRow(
                        detail.fullDisplayName.removePrefix(detail.displayName).trim(),
                        detail.donorNumber,
                        { donorDialogId.value = donorId },
                    )
                }

                // canEdit already implies product.edit, so together this shows the history row to
                // every holder of product.edit, whether or not the card is deleted.
                if (canEdit || (deleted && permissionsState.value.contains("product.edit"))) {
                    HistoryRow { showHistory.value = true }
                }

                // The picker sits inside the loaded branch, so it renders only once detail exists.
                // Choosing a target hands off to printLabel along with the picker and printing
                // states.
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

    // This list must match the one handed to PhotoGallery, because index comes from a tap in that
    // gallery. With no detail the lightbox gets an empty list.
    lightboxIndex.value?.let { index ->
        PhotoLightbox(
            detail?.photos?.mapNotNull { photoUrl(photoUrls, it.effectiveUrl, it.id) } ?: emptyList(),
            index,
            { lightboxIndex.value = null },
        )
    }

    // In this screen editingComment is set only from the comment cards, which are drawn only once
    // detail is loaded. The !! relies on that.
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

    // usePlatformDefaultWidth = false lets the donor dialog content set its own width instead of
    // the platform's default dialog width.
    donorDialogId.value?.let { donorId ->
        Dialog(
            onDismissRequest = { donorDialogId.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            DonorDialogContent(palette, container, donorId, donorDialogId)
        }
    }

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

    // The sheets and dialogs below open only while detail is loaded, since they are built from its
    // data.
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

    if (showPhotoDownload.value && detail != null) {
        PhotoDownloadDialog(container, detail.photos, detail.productNumber ?: "", { showPhotoDownload.value = false })
    }

    if (showPhotoGrid.value && detail != null) {
        // A blank or missing product number leaves the grid without a subtitle.
        val subtitle = detail.productNumber?.takeUnless { it.isBlank() }?.let { "Товар $it" }
        // Each tile uses the thumbnail when one is set and the full photo URL otherwise. The grid
        // also receives whether rotatingPhoto is non-null, together with the "Поворачиваю…" label.
        PhotoGridDialog(
            "Фотографий ${detail.photos.size}",
            subtitle,
            null,
            detail.photos.map { photo ->
                PhotoGridItem(
                    photo.id.toString(),
                    photoUrl(photoUrls, photo.thumbnailUrl.ifBlank { photo.effectiveUrl }, photo.id),
                    photoUrl(photoUrls, photo.effectiveUrl, photo.id),
                )
            },
            "Готово",
            "Закрыть",
            false,
            rotatingPhoto.value != null,
            "Поворачиваю…",
            { item, action ->
                onPhotoGridItem(
                    detail, scope, rotatingPhoto, photoUrls, container, context,
                    productId, detailState, errorState, item, action,
                )
            },
            false,
            { selected -> onPhotosSelected(scope, container, productId, detailState, errorState, selected) },
            "Изменить порядок",
            { ordered ->
                reorderPhotos(detail, scope, detailState, container, photoErrorState, productId, errorState, ordered)
            },
            {
                // The extra actions get the camera launcher and the upload progress states, so
                // shots taken from the grid feed the same progress row shown under the gallery.
                PhotoGridExtraActions(
                    palette, cameraLauncher, productId, scope, container, pendingUploads,
                    uploadingShots, showPhotoGrid, photoErrorState, detailState, errorState,
                )
            },
            { showPhotoGrid.value = false },
            { showPhotoGrid.value = false },
        )
    }
}
