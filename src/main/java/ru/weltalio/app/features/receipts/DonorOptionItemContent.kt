/*
 * Renders one donor option as a lazy-list row that shows its title. Tapping the row passes that
 * option to the onPick callback.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

private class DonorOptionItemContent(
    private val items: List<DonorOption>,
    private val palette: ThemePalette,
    private val onPick: (DonorOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Keyed on both onPick and option, so the lambda is rebuilt when either changes and never
        // calls an outdated callback.
        val onClick = remember(onPick, option) { { onPick(option) } }
        Text(
            text = option.title,
            modifier = Modifier.fillMaxWidth().glassCard().clickable(onClick = onClick).padding(12.dp),
            color = palette.ink,
            fontSize = 14.sp,
        )
    }
}
