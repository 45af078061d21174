/*
 * Renders one chat entry from a mixed render list as a row with a checkbox, title and kind label.
 * Both the row tap and the checkbox toggle the same entry: they add or remove the row's channel in
 * the shared chatsState list, which decides the checked state.
 */
package ru.weltalio.app.features.team

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Строка чата в диалоге редактирования папки:
 * тап по строке или чекбоксу добавляет/убирает канал чата в списке папки.
 */
@Composable
internal fun LazyItemScope.FolderEditChatItem(
    items: List<Any?>,
    chatsState: MutableState<List<String>>,
    palette: ThemePalette,
    index: Int
) {
    // The cast throws if the item at index is not a ChatRow, so the caller must route only chat
    // indices here.
    val row = items[index] as ChatRow
    // The tap handlers capture this value, so each toggle relies on recomposition to read the
    // updated list before the next tap.
    val inFolder = chatsState.value.contains(row.channel)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // A new list is assigned rather than mutated, so the change triggers
                // recomposition. Minus drops the first matching channel and plus appends: ["a"]
                // toggled with "b" gives ["a", "b"].
                chatsState.value =
                    if (inFolder) chatsState.value - row.channel else chatsState.value + row.channel
            }
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores its boolean argument and toggles by inFolder, matching the row tap.
        Checkbox(
            checked = inFolder,
            onCheckedChange = {
                chatsState.value =
                    if (inFolder) chatsState.value - row.channel else chatsState.value + row.channel
            }
        )
        Text(
            row.title,
            Modifier.weight(1f),
            color = palette.ink,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            if (row.isDm) "сотрудник" else "группа",
            color = palette.inkSoft,
            fontSize = 11.sp
        )
    }
}
