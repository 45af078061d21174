/*
 * Renders one catalog option as a tappable row in a lazy list, and on tap writes the choice into
 * the picker's shared state holders. In brand mode the tap sets the brand, and clears the model
 * when the brand differs from the current one. In any other mode it sets the model. Either way it
 * then empties the search text and switches the picker to CREATE mode.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

private class CatalogOptionItemContent(
    private val items: List<CatalogOption>,
    private val palette: ThemePalette,
    private val modeState: MutableState<DonorPickerMode>,
    private val brandState: MutableState<CatalogOption?>,
    private val modelState: MutableState<CatalogOption?>,
    private val catalogSearchState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // The lambda is remembered per option, so recomposing with the same option reuses one
        // instance. The state holders are read when the row is clicked, not when the lambda is
        // built.
        val onClick = remember(option) {
            {
                // Every mode other than PICK_BRAND falls through to picking a model.
                if (modeState.value == DonorPickerMode.PICK_BRAND) {
                    // Switching to another brand drops the previously chosen model.
                    if (option != brandState.value) {
                        modelState.value = null
                    }
                    brandState.value = option
                } else {
                    modelState.value = option
                }
                catalogSearchState.value = ""
                modeState.value = DonorPickerMode.CREATE
            }
        }
        Text(
            text = option.name,
            modifier = Modifier.fillMaxWidth().glassCard().clickable(onClick = onClick).padding(12.dp),
            color = palette.ink,
            fontSize = 14.sp,
        )
    }
}
