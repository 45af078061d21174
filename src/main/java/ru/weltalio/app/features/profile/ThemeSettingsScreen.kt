package ru.weltalio.app.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppThemeId
import ru.weltalio.app.ui.theme.Theme

/** «Оформление»: выбор темы; выбранная применяется сразу и сохраняется в ThemeStore. */
@Composable
fun ThemeSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    val current by container.themeStore.current.collectAsState()
    Column(Modifier.fillMaxSize().background(p.background)) {
        SettingsTopBar("Оформление", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppThemeId.entries.forEach { id ->
                val palette = id.palette
                Row(
                    Modifier.fillMaxWidth().glassCard()
                        .clickable { container.themeStore.setTheme(id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        listOf(palette.background, palette.surface, palette.accent, palette.ink).forEach {
                            Column(Modifier.size(16.dp).background(it, CircleShape).border(1.dp, p.border, CircleShape)) {}
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(id.label, color = p.ink, fontSize = 16.sp)
                        Text(id.subtitle, color = p.inkSoft, fontSize = 12.sp)
                    }
                    if (id == current) Icon(Icons.Filled.CheckCircle, "Выбрана", Modifier.size(22.dp), tint = p.accent)
                }
            }
        }
    }
}
