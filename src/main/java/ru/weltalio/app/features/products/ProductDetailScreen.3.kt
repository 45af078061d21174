package ru.weltalio.app.features.products

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.features.donors.DonorDetailScreen
import ru.weltalio.app.features.printing.LabelPrint
import ru.weltalio.app.ui.components.PhotoGridItem
import ru.weltalio.app.ui.theme.ThemePalette

private fun shareProductLink(shareText: String, product: ProductDetail?, context: Context) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        // The subject is added only when the product exists and its display name is non-empty.
        product?.displayName?.takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    // If starting the chooser throws, the link goes to the clipboard instead and a toast is shown.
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

private fun refreshDeals(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    first: MutableState<*>,
    second: MutableState<*>,
    third: MutableState<*>,
    fourth: MutableState<*>,
    fifth: MutableState<*>,
) {
    scope.launch { reloadDeals(container, productId, first, second, third, fourth, fifth) }
}

private fun reloadProduct(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    first: MutableState<*>,
    second: MutableState<*>,
) {
    scope.launch { loadProduct(container, productId, first, second) }
}

private fun isToggled(state: MutableState<Boolean>): Boolean = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun printLabel(
    scope: CoroutineScope,
    labelBusyState: MutableState<Boolean>,
    labelActiveState: MutableState<Boolean>,
    context: Context,
    container: AppContainer,
    productId: Int,
    target: LabelPrint.PrintTarget,
) {
    setLabelBusy(labelBusyState, false)
    setLabelActive(labelActiveState, true)
    scope.launch {
        LabelPrint.print(
            context = context,
            container = container,
            productId = productId,
            target = target,
        ) {
            // LabelPrint calls this block back to clear the active flag set above.
            setLabelActive(labelActiveState, false)
        }
    }
}

@Composable
private fun renderDonorDetail(
    palette: ThemePalette,
    container: AppContainer,
    donorId: Int,
    selectedDonorState: MutableState<Int?>,
) {
    // Fills the screen with the palette background so the product screen does not show through;
    // back clears the selected donor id.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        DonorDetailScreen(
            container = container,
            donorId = donorId,
            onBack = { setSelectedDonorId(selectedDonorState, null) },
        )
    }
}

private fun closeCurrentDeal(
    scope: CoroutineScope,
    currentDealState: MutableState<CurrentDeal?>,
    container: AppContainer,
    deal: CurrentDeal,
    first: MutableState<*>,
    second: MutableState<*>,
    productId: Int,
    third: MutableState<*>,
    fourth: MutableState<*>,
) {
    // The deal is cleared at once, before donors for it are reloaded in the background.
    setCurrentDeal(currentDealState, null)
    scope.launch { loadDonorsForDeal(container, deal, first, second, productId, third, fourth) }
}

private fun onPhotoClick(
    detail: ProductDetail,
    scope: CoroutineScope,
    busyPhotoState: MutableState<Int?>,
    cacheBust: SnapshotStateMap<Int, Long>,
    container: AppContainer,
    context: Context,
    productId: Int,
    first: MutableState<*>,
    second: MutableState<*>,
    item: PhotoGridItem,
    index: Int,
) {
    // Grid keys are photo ids as strings; a key that matches no photo makes the click a no-op.
    val photo = detail.photos.firstOrNull { it.id.toString() == item.key }
    // Only one photo is processed at a time
    if (photo != null && selectedPhotoId(busyPhotoState) == null) {
        // Marked busy before launching, so a second tap that lands before the coroutine starts is
        // already ignored; busyPhotoState is handed to refreshPhoto along with the photo.
        setSelectedPhotoId(busyPhotoState, photo.id)
        // Every URL under which the photo may be cached
        val urls = listOf(
            ApiConfig.mediaUrl(photo.effectiveUrl),
            ApiConfig.mediaUrl(photo.thumbnailUrl),
            photoUrl(cacheBust, photo.effectiveUrl, photo.id),
            photoUrl(cacheBust, photo.thumbnailUrl.ifBlank { photo.effectiveUrl }, photo.id),
        )
        scope.launch {
            refreshPhoto(container, photo, context, urls, cacheBust, productId, first, second, busyPhotoState)
        }
    }
}

private fun removePhotos(
    scope: CoroutineScope,
    container: AppContainer,
    productId: Int,
    first: MutableState<*>,
    second: MutableState<*>,
    doomed: List<PhotoGridItem>,
) {
    // Keys that do not parse as integers are dropped; an empty result still launches deletePhotos
    // with an empty list.
    val ids = doomed.mapNotNull { it.key.toIntOrNull() }
    scope.launch { deletePhotos(ids, container, productId, first, second) }
}
