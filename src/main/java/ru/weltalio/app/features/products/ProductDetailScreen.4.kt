package ru.weltalio.app.features.products

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.camera.NativeCameraButton
import ru.weltalio.app.ui.components.PhotoGridItem
import ru.weltalio.app.ui.theme.ThemePalette

@Composable
private fun RowScope.NativeCameraCell(
    palette: ThemePalette,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    productId: Int,
    scope: CoroutineScope,
    container: AppContainer,
    uploadProgress: MutableState<Int>,
    isSavingPhotoOrder: MutableState<Boolean>,
    isPhotoDialogOpen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    photoUploadJob: MutableState<Job?>,
    pendingPhotoKeys: androidx.compose.runtime.snapshots.SnapshotStateList<String>
) {
    val buttonShape = RoundedCornerShape(11.dp)

    // Сначала описываем визуальное оформление через Box + Icon
    Box(
        modifier = Modifier
            .clip(buttonShape)
            .background(palette.accentTint, buttonShape)
            .clickable(enabled = getUploadProgress(uploadProgress) == 0) {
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

    NativeCameraButton(
        containerModifier = Modifier.weight(1f),
        title = if (getUploadProgress(uploadProgress) > 0) "Загрузка ${getUploadProgress(uploadProgress)}…" else "Сделать фото",
        enabled = getUploadProgress(uploadProgress) == 0,
        cacheKey = "product:$productId",
        onStart = {
            setDialogVisible(isPhotoDialogOpen, false)
            setBusy(isSavingPhotoOrder, true)
            setErrorMessage(errorMessage, null)
        },
        onSuccess = {
            setBusy(isSavingPhotoOrder, false)
        },
        scope = scope,
        onError = { message ->
            setBusy(isSavingPhotoOrder, false)
            setErrorMessage(errorMessage, message)
        },
        uploadAction = remember(container, productId) {
            // This is rebuilt only when container or productId changes. The job and key list are
            // passed in as the same state objects.
            photoUploadAction(container, productId, photoUploadJob, pendingPhotoKeys)
        }
    )
}

private fun onPhotosChosen(
    detail: ProductDetail,
    scope: kotlinx.coroutines.CoroutineScope,
    detailState: MutableState<ProductDetail>,
    container: AppContainer,
    busyState: MutableState<Boolean>,
    productId: Int,
    uploadProgressState: MutableState<Int>,
    items: List<PhotoGridItem>
) {
    // The order of items sets the new photo order. Keys that match no photo id are dropped.
    val selected = items.mapNotNull { item -> detail.photos.firstOrNull { it.id.toString() == item.key } }
    // Photos not in the selection follow in their existing order. For example, photos 1, 2, 3 with
    // keys "3", "1" give 3, 1, 2.
    val merged = selected + detail.photos.filter { photo -> selected.none { it.id == photo.id } }
    // Positions are renumbered from 0 with no gaps, so 3, 1, 2 get positions 0, 1, 2.
    val reordered = merged.mapIndexed { index, photo -> photo.copy(position = index) }
    // The new order is shown at once, before the sync below has run.
    setDetail(detailState, detail.copy(photos = reordered))
    scope.launch { syncChosenPhotos(merged, container, busyState, productId, detailState, uploadProgressState) }
}
