/*
 * Builds the support chat footer: an optional horizontally scrolling row of two attach pills above
 * an input row with an attach toggle, a one-line text field and a round send button. The draft
 * text and the panel-open flag are local composable state, while attached files are only read from
 * SupportFilesState to decide whether sending is allowed and to hand them on. Tapping a pill
 * closes the panel before invoking its picker lambda. Tapping send takes the trimmed draft and
 * current files and runs sendMessage in the composition's coroutine scope.
 */
package ru.weltalio.app.features.support

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.theme.ThemePalette

// This file shows part of the support conversation screen: the footer input bar with its
// attach-file and attach-photo actions, and the remembered pickers that open the system
// media and document choosers and pass the chosen files on.

data class SupportPickers(
    val pickPhotos: () -> Unit,
    val pickFiles: () -> Unit,
)

/**
 * Sending is the only path out to the model; every other interaction only changes local state or
 * calls a picker lambda.
 */
@Composable
private fun SupportFooter(
    palette: ThemePalette,
    state: SupportFilesState,
    pickers: SupportPickers,
    model: SupportModel,
    haptics: Haptics,
    focus: FocusManager,
) {
    /**
     * Uses remember, not rememberSaveable, so the typed draft survives recomposition but not
     * recreation of the activity.
     */
    val draft = remember { mutableStateOf("") }
    val clipOpen = remember { mutableStateOf(false) }
    /**
     * Coroutines launched here are cancelled when the footer leaves composition, so an in-flight
     * send stops with it.
     */
    val scope = rememberCoroutineScope()
    /**
     * Remembered outside the if block, so the pill row keeps its scroll offset when it is closed
     * and reopened.
     */
    val scrollState = rememberScrollState()
    /**
     * Measured in pixels, so it is converted to dp below; for example, 63 px at density 2.625
     * gives 24 dp of bottom padding.
     */
    val bottomInset = WindowInsets.safeDrawing.getBottom(LocalDensity.current)

    Column(Modifier.fillMaxWidth().background(palette.bg0)) {
        // Folded-panel pickers row.
        if (clipOpen.value) {
            // Composed only while clipOpen is true, so it takes no space in the column when
            // closed.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(scrollState)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SuppPill(Icons.Filled.AttachFile, "Файл", palette) {
                    // The panel closes before the chooser opens, so it is already folded when the
                    // user returns.
                    clipOpen.value = false
                    pickers.pickFiles()
                }
                SuppPill(Icons.Filled.Image, "Фото", palette) {
                    clipOpen.value = false
                    pickers.pickPhotos()
                }
            }
        }
        // The bottom padding keeps the input row above the system bars and other safe-drawing
        // insets.
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 6.dp)
                .padding(bottom = with(LocalDensity.current) { bottomInset.toDp() }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same flag is toggled by this button and cleared by either pill.
            IconButton(onClick = { clipOpen.value = !clipOpen.value }) {
                Icon(Icons.Filled.AttachFile, "Прикрепить", tint = palette.inkSoft)
            }
            BasicTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                singleLine = true,
                textStyle = TextStyle(color = palette.ink, fontSize = 16.sp),
                maxLines = 1,
                cursorBrush = SolidColor(palette.accent),
                modifier = Modifier.weight(1f).heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(palette.lineSoft)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                decorationBox = { inner ->
                    Box(
                        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Placeholder: one line, ellipsis, shown while the field is empty.
                        if (draft.value.isEmpty()) {
                            // Shown only while the draft is empty, so it disappears with the first
                            // character typed.
                            Text("Напишите сообщение поддержке…",
                                color = palette.inkSoft, fontSize = 16.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                softWrap = false)
                        }
                        // Called after the placeholder so the real text and cursor draw over it
                        // inside the same Box.
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(6.dp))
            // Attachments alone allow sending; for example, a draft of three spaces with no files
            // is disabled, while the same draft with one file is enabled.
            val canSend = draft.value.isNotBlank() || state.files.isNotEmpty()
            // Both the fill colour and the clickable flag depend on canSend, so a disabled button
            // looks grey and ignores taps.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(if (canSend) palette.accent else palette.lineSoft)
                    .clickable(enabled = canSend) {
                        // Trimming means a draft such as "  hi " goes out as "hi"; an all-blank
                        // draft with files goes out as an empty string.
                        val text = draft.value.trim()
                        // Both values are read at tap time, before the coroutine starts, so
                        // sendMessage gets what was on screen when the user pressed send.
                        val files = state.files
                        // The draft state itself is also passed on, so sendMessage gets access to
                        // the field's text.
                        scope.launch { sendMessage(model, text, files, state, haptics, focus, draft) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send,
                    "Отправить", tint = if (canSend) palette.bg0 else palette.inkSoft,
                    modifier = Modifier.size(18.dp))
            }
        }
    }
}
