/*
 * Draws the AHO location screen from mutable states that the caller owns and passes in, so the
 * screen recomposes whenever the caller replaces the location, the item list or the scan flag. It
 * reads the location's number label, title and note, substituting fixed fallback texts when they
 * are empty. The only state it writes itself is the scanning flag, set by the button. Rendering of
 * the stored items goes to ahoLocationItemContent together with the container and the item and
 * selection states.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

// Body of the AHO location screen: the top bar, the location summary card,
// the scan button and the list of items stored at the location.
@Composable
internal fun AhoLocationBody(
    palette: ThemePalette,
    onBack: () -> Unit,
    container: AppContainer,
    state: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
    selectedItem: MutableState<AhoItem?>,
    scanning: MutableState<Boolean>,
) {
    // The top bar stays fixed above the lazy list, so only the card, button and items scroll.
    Column(Modifier.fillMaxSize().background(palette.background)) {
        // An empty number label gives the bar the generic "Место АХО" title instead of a blank
        // one.
        AhoTopBar(state.value.numberLabel.ifEmpty { "Место АХО" }, onBack)
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The summary card is the first lazy item; because it reads state.value and
            // items.value, any replacement of either state redraws it.
            item {
                Row(
                    Modifier.fillMaxWidth().glassCard().padding(16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Default.Inventory2, null,
                        tint = palette.accent, modifier = Modifier.size(28.dp),
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A location with an empty title still shows the "Место без названия"
                        // placeholder, so the card never has an empty heading.
                        Text(
                            state.value.title.ifEmpty { "Место без названия" },
                            color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        )
                        // The monospace number line is drawn only for a non-empty label, so a
                        // location without one shows no blank row.
                        if (state.value.numberLabel.isNotEmpty()) {
                            Text(
                                state.value.numberLabel,
                                color = palette.accent, fontSize = 15.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        if (state.value.note.isNotEmpty()) {
                            Text(state.value.note, color = palette.inkSoft, fontSize = 13.sp)
                        }
                        // The count is the current list size, e.g. three stored items give "Здесь
                        // вещей: 3".
                        Text(
                            "Здесь вещей: ${items.value.size}",
                            color = palette.inkSoft, fontSize = 12.sp,
                        )
                    }
                }
            }
            item {
                // The click only sets scanning to true; nothing in this body sets it back to
                // false.
                PrimaryButton(
                    "Разложить сюда",
                    icon = Icons.Default.QrCodeScanner,
                    onClick = {
                        scanning.value = true
                    },
                )
            }
            // An empty list shows the scanning hint in place of the item content, so the two are
            // never shown together.
            if (items.value.isEmpty()) {
                item {
                    Text(
                        "Здесь пока ничего не лежит. «Разложить сюда» — сканируйте наклейки вещей подряд.",
                        color = palette.inkSoft, fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
            } else {
                item {
                    // All items render inside one lazy item, and the MutableState objects
                    // themselves are passed rather than their values.
                    ahoLocationItemContent(container, palette, items, selectedItem)
                }
            }
        }
    }

}
