package ru.weltalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.Theme

/** Раздел за правом [permission]: без него — экран «Нет доступа» с возвратом назад. */
@Composable
fun AccessGate(
    permission: String,
    container: AppContainer,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Reading granted here recomposes the gate when the permissions are refreshed.
    container.authStore.granted.collectAsState().value
    if (container.authStore.can(permission)) {
        content()
        return
    }
    val p = Theme.palette
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, null, tint = p.inkSoft)
        Text("Нет доступа", color = p.ink)
        Text("Раздел открывается с правом «$permission».", color = p.inkSoft, textAlign = TextAlign.Center)
        TextButton(onClick = onBack) { Text("Назад", color = p.accent) }
    }
}
