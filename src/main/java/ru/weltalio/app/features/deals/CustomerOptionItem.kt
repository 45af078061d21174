/*
 * Renders one customer choice in a lazy list as a single-line, ellipsized glass card that passes
 * the tapped option to a callback.
 */
package ru.weltalio.app.features.deals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

@Composable
private fun LazyItemScope.CustomerOptionItem(
    items: List<CustomerOption>,
    index: Int,
    palette: ThemePalette,
    onPick: (CustomerOption) -> Unit,
) {
    val option = items[index]
    // The click lambda is remembered per callback and option, so a recomposition with the same
    // pair reuses one instance instead of giving clickable a new lambda.
    val onPickOption = remember(onPick, option) { { onPick(option) } }
    Text(
        option.title,
        color = palette.ink,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = onPickOption)
            .padding(14.dp)
    )
}
