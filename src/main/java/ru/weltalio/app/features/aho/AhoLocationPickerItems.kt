/*
 * Adds the rows of a location picker to a lazy list, top to bottom: a scan button, a clear row
 * when a location is selected, a search field, then either one status row or the location rows.
 * The caller owns every MutableState passed in. This code writes only scannerVisible and query,
 * and reports choices through onSelect.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.ThemePalette

// This part of the file builds the lazy list of the location picker and a title text helper.

internal fun LazyListScope.locationPickerItems(
    selectedLocationId: Int?,
    locations: List<AhoLocation>?,
    scannerVisible: MutableState<Boolean>,
    onSelect: (AhoLocation?) -> Unit,
    palette: ThemePalette,
    query: MutableState<String>,
    loadError: MutableState<String?>,
    allLocations: List<AhoLocation>?
) {
    // The button only sets scannerVisible to true; showing and closing the scanner are left to
    // whoever reads that state.
    item {
        PrimaryButton(
            "\u041e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043d\u0430\u043a\u043b\u0435\u0439\u043a\u0443 \u043c\u0435\u0441\u0442\u0430",
            icon = Icons.Default.QrCodeScanner,
            onClick = { scannerVisible.value = true }
        )
    }
    // onSelect(null) is how removal from the current location is signalled, so this row appears
    // only when there is a selection to clear.
    if (selectedLocationId != null) {
        item {
            TextButton(onClick = { onSelect(null) }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "\u0423\u0431\u0440\u0430\u0442\u044c \u0441 \u043c\u0435\u0441\u0442\u0430",
                    color = palette.danger,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
    // Every keystroke is written straight into query; locations is rendered as given, so any
    // filtering by query must happen before this call.
    item {
        SearchField(
            query.value,
            { query.value = it },
            "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440 \u043c\u0435\u0441\u0442\u0430"
        )
    }
    // The branch order sets priority: null locations means still loading and wins over an error,
    // and an error wins over an empty list, so locations=[] with loadError set shows the error
    // text.
    if (locations == null) {
        item(content = ComposableSingletons.loadingItem)
    } else if (loadError.value != null) {
        item {
            Text(loadError.value ?: "", color = palette.inkSoft, fontSize = 14.sp)
        }
    } else if (locations.isEmpty()) {
        item {
            // With locations present the search simply matched nothing; otherwise none exist yet.
            Text(
                if (!allLocations.isNullOrEmpty()) "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0448\u043b\u043e\u0441\u044c."
                else "\u041c\u0435\u0441\u0442 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442 \u2014 \u0438\u0445 \u0437\u0430\u0432\u043e\u0434\u044f\u0442 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435.",
                color = palette.inkSoft,
                fontSize = 14.sp
            )
        }
    } else {
        // Rows are keyed by id, so ids must be unique within the list, since Compose rejects
        // duplicate keys.
        items(locations.size, key = { locations[it].id }) { i ->
            AhoLocationPickerItem(i, locations, selectedLocationId, { onSelect(locations[i]) }, palette)
        }
    }
}

/**
 * Renders plain text in the palette's ink colour.
 */
@Composable
private fun titleText(s: String, palette: ThemePalette) {
    Text(s, color = palette.ink)
}
