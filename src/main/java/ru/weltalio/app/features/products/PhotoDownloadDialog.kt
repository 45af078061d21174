/*
 * Shows a full-screen Compose dialog where the user picks product photos in a three-column grid
 * and saves the chosen ones to the device gallery. Selection is a snapshot-state list of photo ids
 * that the header toggle, the tile clicks and the bottom button all read and change. The bottom
 * button calls requestAndDownload, which asks for the legacy write permission only when
 * GallerySaver says it is needed. startDownload then saves the chosen photos one after another in
 * a coroutine, updating a progress counter and finally a result message. While busy is true,
 * dismissal and every selection click are disabled.
 */
package ru.weltalio.app.features.products

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.GallerySaver
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * «Скачать фото» на весь экран: «Закрыть» + «Выбрать/Снять все» сверху, плитка 3 в ряд
 * (квадрат, скруглённый угол, ✓ в выбранной), кнопка «Сохранить в галерею (N)» снизу.
 * Кнопка неактивна, пока ничего не выбрано.
 */
@Composable
fun PhotoDownloadDialog(
  container: AppContainer,
  photos: List<ProductPhoto>,
  productNumber: String,
  onDismiss: () -> Unit,
) {
  val palette = Theme.palette
  val context = LocalContext.current
  val scope = rememberCoroutineScope()

  // Keyed on photos, so a new photos list resets the selection; it starts with every photo
  // checked.
  val selected = remember(photos) { photos.map { it.id }.toMutableStateList() }
  var busy by remember { mutableStateOf(false) }
  // Counts photos attempted so far, failed ones included, and feeds the progress text on the
  // button.
  var done by remember { mutableIntStateOf(0) }
  var message by remember { mutableStateOf<String?>(null) }

  fun startDownload() {
    // Keeps the order of photos, not the order in which tiles were tapped.
    val chosen = photos.filter { it.id in selected }
    // Returns before busy is set, so an empty selection changes no state.
    if (chosen.isEmpty()) return
    busy = true
    done = 0
    message = null
    scope.launch {
      var saved = 0
      var lastError: String? = null
      // Each photo is handled in turn, so progress and naming follow the position inside chosen.
      chosen.forEachIndexed { index, photo ->
        val url = ApiConfig.mediaUrl(photo.effectiveUrl)
        if (url != null) {
          // The index is the position within chosen, not within photos: for productNumber "A12",
          // the third chosen photo is named "A12-3", and with a blank number it becomes "Weltalio
          // 3".
          val name = if (productNumber.isBlank()) "Weltalio ${index + 1}" else "$productNumber-${index + 1}"
          // Only the most recent failure message survives; earlier errors are overwritten by later
          // ones.
          GallerySaver.save(context, container.apiClient.http, url, name)
            .onSuccess { saved++ }
            .onFailure { lastError = it.message ?: it.toString() }
        } else {
          // A photo whose media URL resolves to null counts as a failure without any save attempt.
          lastError = "у снимка нет адреса"
        }
        // Set after success or failure alike, so done reaches chosen.size when the loop ends.
        done = index + 1
      }
      busy = false
      // For example, 5 chosen with 3 saved gives the partial text "Сохранено 3 из 5" followed by
      // the last error; 0 saved gives the failure text.
      message = when {
        saved == chosen.size -> "Готово: $saved ${photoWord(saved)} в «Изображения/Weltalio»"
        saved > 0 -> "Сохранено $saved из ${chosen.size}. Остальные не удалось: ${lastError.orEmpty()}"
        else -> "Не удалось сохранить: ${lastError.orEmpty()}"
      }
    }
  }

  // The launcher has to be registered during composition, so it is created on every pass; a denial
  // only sets the message and never starts saving.
  val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) startDownload()
    else message = "Без доступа к файлам сохранить некуда"
  }

  fun requestAndDownload() {
    // The prompt appears only when the legacy permission applies and is not yet granted; otherwise
    // saving starts at once.
    if (GallerySaver.needsLegacyPermission() &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
      permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
      startDownload()
    }
  }

  // Back or outside taps are ignored while saving, and usePlatformDefaultWidth = false lets the
  // content fill the whole screen.
  Dialog(
    onDismissRequest = { if (!busy) onDismiss() },
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
      // Шапка: Закрыть · Скачать фото · Выбрать/Снять все
      androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        Text(
          text = "Закрыть",
          modifier = Modifier.align(Alignment.CenterStart).clip(RoundedCornerShape(8.dp)).clickable(enabled = !busy, onClick = onDismiss).padding(8.dp),
          color = palette.inkSoft,
          fontSize = 14.sp,
        )
        Text(
          text = "Скачать фото",
          modifier = Modifier.align(Alignment.Center),
          color = palette.ink,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = AppFonts.serif,
        )
        // Ids only ever come from photos and are never added twice, so equal sizes mean every
        // photo is selected.
        val allSelected = selected.size == photos.size
        Text(
          text = if (allSelected) "Снять все" else "Выбрать все",
          modifier = Modifier.align(Alignment.CenterEnd).clip(RoundedCornerShape(8.dp)).clickable(enabled = !busy) {
            if (allSelected) selected.clear() else {
              // Clearing first keeps ids already selected from being added a second time.
              selected.clear()
              selected.addAll(photos.map { it.id })
            }
          }.padding(8.dp),
          color = palette.accent,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }

      // Плитки 3 в ряд (квадрат, скруглённый угол, ✓ в выбранной)
      Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          text = "Отмечено ${selected.size} из ${photos.size}. Снимки лягут в галерею отдельными фотографиями — их можно сразу отправить клиенту.",
          color = palette.inkSoft,
          fontSize = 12.sp,
        )
        // The last chunk can hold only one or two photos; the filler boxes below pad it out.
        photos.chunked(3).forEach { row ->
          Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { photo ->
              val isSelected = photo.id in selected
              androidx.compose.foundation.layout.Box(
                modifier = Modifier
                  .weight(1f)
                  .aspectRatio(1f)
                  .clip(RoundedCornerShape(10.dp))
                  .background(palette.surface, RoundedCornerShape(10.dp))
                  .clickable(enabled = !busy) {
                    // isSelected was read during composition; changing the list triggers
                    // recomposition, which reads it again.
                    if (isSelected) selected.remove(photo.id) else selected.add(photo.id)
                  },
                contentAlignment = Alignment.TopStart,
              ) {
                // Falls back to the full image URL when the photo has no thumbnail.
                AsyncImage(
                  model = ApiConfig.mediaUrl(photo.thumbnailUrl.ifBlank { photo.effectiveUrl }),
                  contentDescription = null,
                  modifier = Modifier.fillMaxSize(),
                  contentScale = ContentScale.Crop,
                )
                // Бейдж галочки в правом верхнем углу.
                androidx.compose.foundation.layout.Box(
                  modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (isSelected) palette.accent else palette.background.copy(alpha = 0.7f)),
                ) {
                  if (isSelected) {
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.align(Alignment.Center).size(15.dp), tint = palette.onAccent)
                  }
                }
              }
            }
            // Empty weighted boxes keep tiles in a short last row the same width: with 7 photos,
            // the last row gets 1 tile and 2 fillers.
            repeat(3 - row.size) { Box(Modifier.weight(1f)) }
          }
        }
      }

      // The result message stays until the next save run clears it.
      message?.let {
        Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), color = palette.ink, fontSize = 13.sp)
      }

      // Кнопка внизу
      val canSave = selected.isNotEmpty() && !busy
      // The button is clickable and accent-coloured only when something is selected and no save is
      // running.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(16.dp)
          .clip(RoundedCornerShape(11.dp))
          .background(if (canSave) palette.accent else palette.accentTint, RoundedCornerShape(11.dp))
          .clickable(enabled = canSave) { requestAndDownload() }
          .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if (busy) {
          CircularProgressIndicator(modifier = Modifier.size(18.dp), color = palette.accent, strokeWidth = 2.dp)
          // Selection is frozen while busy, so selected.size equals the number being saved.
          Text("Сохраняю $done из ${selected.size}…", color = palette.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else {
          // With nothing selected, the icon and text use accent colour on the accentTint
          // background instead of onAccent.
          Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (selected.isEmpty()) palette.accent else palette.onAccent)
          Text(
            text = if (selected.isEmpty()) "Отметьте снимки" else "Сохранить в галерею (${selected.size})",
            color = if (selected.isEmpty()) palette.accent else palette.onAccent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
    }
  }
}

/**
 * Picks the Russian plural form for n: 1 and 21 give "фотография", 2–4 and 22–24 give
 * "фотографии", and 0, 5–20 and 25 give "фотографий".
 */
private fun photoWord(n: Int): String {
  val mod10 = n % 10
  val mod100 = n % 100
  return when {
    // Checked first so that 11–14 end in "фотографий", even though their last digit would match
    // the branches below.
    mod100 in 11..14 -> "фотографий"
    mod10 == 1 -> "фотография"
    mod10 in 2..4 -> "фотографии"
    else -> "фотографий"
  }
}
