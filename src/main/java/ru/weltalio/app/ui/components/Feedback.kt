/*
 * Supplies the placeholders list screens show around their content: an inline error banner, a full
 * error state with retry, an empty state, a centered spinner and a pull-to-refresh wrapper. All
 * but RefreshableBox read their colors from Theme.palette, and none holds state of its own;
 * loading, error and refreshing flags come from the caller.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

/** Сообщение об ошибке поверх содержимого: карточка в тоне danger. */
@Composable
fun ErrorBanner(message: String) {
    val p = Theme.palette
    // The vertical padding comes before the background, so it spaces the banner outside the tint;
    // the 12 dp after it pads the text inside.
    Text(
        message,
        color = p.danger,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(p.danger.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

/** Экран вместо содержимого, которое не загрузилось: сообщение и «Повторить». */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    val p = Theme.palette
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = p.danger, textAlign = TextAlign.Center)
        // onRetry is called directly; switching back to a loading view is up to the caller.
        TextButton(onClick = onRetry) { Text("Повторить", color = p.accent) }
    }
}

/** Пустой список: значок (если есть) и пояснение. */
@Composable
fun EmptyState(icon: ImageVector? = null, text: String, modifier: Modifier = Modifier) {
    val p = Theme.palette
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null icon only the text is shown.
        if (icon != null) Icon(icon, null, Modifier.size(32.dp), tint = p.inkSoft)
        Text(text, color = p.inkSoft, textAlign = TextAlign.Center)
    }
}

/** Индикатор загрузки по центру. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    // The default fills all space; a caller's modifier replaces it, so it must give its own size
    // to keep the spinner centered in an area.
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Theme.palette.accent)
    }
}

/** Содержимое с обновлением жестом «потянуть вниз». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The indicator shows while refreshing is true; the gesture only calls onRefresh, so the
    // caller must set refreshing back to false when done.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
}
