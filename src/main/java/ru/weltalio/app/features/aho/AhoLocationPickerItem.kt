/*
 * Draws one row of a lazy location picker for the location at index. The row shows the title, or
 * the number label when the title is empty, with an optional dimmed secondary line below it. On
 * the right it shows either a check icon for the current location or the item count. Tapping a row
 * passes its id to onPick, and the current location's row does not respond to taps.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

@Composable
fun LazyItemScope.AhoLocationPickerItem(
  index: Int,
  items: List<AhoLocation>,
  current: Int?,
  onPick: (value: Int) -> Unit,
  palette: ThemePalette,
) {
  val l = items[index]
  // A null current means no location is selected, so no row shows the check and every row can be
  // tapped.
  val selected = current != null
      && l.id == current
  Row(modifier = Modifier.fillMaxWidth().glassCard().clickable(
        enabled = !selected
      ) {
        onPick(l.id)
      }.padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    Column(modifier = Modifier.weight(weight = 1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(text = l.title.ifEmpty {
        l.numberLabel
      }, color = palette.ink, fontSize = 15.sp)
      // Secondary line: number label (only when a title is shown) and note, dot-separated.
      val extra =
          listOf(
        if (l.title.isEmpty()) "" else l.numberLabel,
        l.note,
      ).filter {
        // Empty parts are dropped so no stray separator appears. With title "A", label "12" and
        // note "" this gives "12". With an empty title and note "x" it gives "x", because the
        // label is already the main text.
        it.isNotEmpty()
      }.joinToString(separator = " \u00b7 ")
      val extraArgs =
          extra.isNotEmpty()
      if (extraArgs) {
        Text(text = extra, color = palette.inkSoft, fontSize = 12.sp, maxLines = 1)
      }
    }
    val selectedArgs =
        selected
    if (selectedArgs) {
      Icon(imageVector = Icons.Default.Check, contentDescription = "\u0421\u0435\u0439\u0447\u0430\u0441 \u0437\u0434\u0435\u0441\u044c", tint = palette.accent)
    } else {
      // If the item count is null, an unselected row shows nothing on the right.
      val itemsCount =
          l.itemsCount
      val itemsCountArgs =
          itemsCount != null
      if (itemsCountArgs) {
        Text(text = java.lang.String.valueOf(itemsCount), color = palette.inkSoft, fontSize = 12.sp)
      }
    }
  }
}
