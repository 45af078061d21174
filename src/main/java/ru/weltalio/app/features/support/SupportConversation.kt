package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.theme.Theme

/** Экран переписки по обращению. */
@Composable
fun SupportConversationScreen(model: SupportModel, onBack: () -> Unit) {
    val p = Theme.palette
    val ticket = model.selectedId
    val detail = model.detail
    var lightboxUrl by remember { mutableStateOf<String?>(null) }
    // imePadding keeps the footer above the keyboard.
    Column(Modifier.fillMaxSize().background(p.background).imePadding()) {
        // Title prefers the loaded number, then the selected id, then a generic label, so the bar
        // never shows an empty heading while loading.
        SettingsTopBar(detail?.let { "№${it.number}" } ?: ticket?.let { "№$it" } ?: "Обращение", onBack = onBack)
        // An error shows only while nothing is loaded; once detail exists, failures go to the
        // banner below instead.
        if (detail == null && model.detailError != null) {
            // Ошибка загрузки: показать её и дать повторить, а не бесконечную «Загрузка переписки…».
            Column(Modifier.fillMaxWidth().weight(1f).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(model.detailError ?: "", color = p.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
                SupportOutlineButton("Повторить") { model.retryDetail() }
            }
        } else if (detail != null) {
            // Weight lets the thread take the leftover height, keeping the footer pinned at the
            // bottom.
            SupportThread(model, detail, onPhotoClick = { lightboxUrl = it }, modifier = Modifier.weight(1f))
            model.error?.let { Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { SupportErrorBanner(it) { model.error = null } } }
            SupportFooter(model, detail)
        } else {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("Загрузка переписки…", color = p.inkSoft, fontSize = 14.sp)
            }
        }
    }
    // Drawn after the Column so it sits above the whole screen; dismissing clears the url, which
    // removes it.
    lightboxUrl?.let { url ->
        PhotoLightbox(urls = listOf(url), onDismiss = { lightboxUrl = null })
    }
}
