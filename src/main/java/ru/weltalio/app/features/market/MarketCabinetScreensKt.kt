/*
 * Draws the market cabinet menu: a fixed header with a back action, then a scrolling list with an
 * optional error banner and three cards whose subtitles come from the profile and legal-info
 * states. The menu only reads the error, profile and legal states and writes nothing except
 * through selectTab. Each card's button passes a fixed key ("PROFILE", "LEGAL", "ACCESS") to
 * selectTab along with the shared screen state. CabinetRow is a stateless card that takes its
 * colors from Theme.palette, not from the palette given to the menu.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

// Cabinet menu content of MarketCabinetScreen: profile, legal and access rows.
@Composable
internal fun MarketCabinetMenu(
    palette: ThemePalette,
    onBack: () -> Unit,
    screen: MutableState<String>,
    error: MutableState<String?>,
    profile: MutableState<MarketProfileDTO?>,
    legal: MutableState<LegalInfoDTO?>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        MarketHeader("Кабинет", onBack)
        // Only this inner column scrolls, so the header stays pinned above the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The banner is drawn only while the error state holds a non-null message.
            currentError(error)?.let { ErrorBanner(it) }

            // A missing or blank display name falls back to the hint text, so a name of "  " shows
            // "Имя, город, контакты".
            val profileSubtitle = currentProfile(profile)?.displayName?.takeIf { it.isNotBlank() }
                ?: "Имя, город, контакты"
            CabinetRow("Профиль", profileSubtitle, onClick = { selectTab(screen, "PROFILE") })

            // No legal info gives "Не заполнены", info with isFilled true shows its kind label,
            // and info with isFilled false or null gives "Заполнены частично".
            val legalSubtitle = if (currentLegalInfo(legal) == null) {
                "Не заполнены"
            } else if (currentLegalInfo(legal)?.isFilled == true) {
                // The non-null assertion relies on the isFilled check having passed just above.
                MarketParityLabels.legalKind(currentLegalInfo(legal)!!.kind)
            } else {
                "Заполнены частично"
            }
            CabinetRow("Реквизиты", legalSubtitle, onClick = { selectTab(screen, "LEGAL") })

            CabinetRow("Доступ", "Пароль и номер телефона", onClick = { selectTab(screen, "ACCESS") })

            Text(
                "Реквизиты видит только вторая сторона заказа — продавец или покупатель, с которым у вас есть сделка.",
                color = palette.inkSoft,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun CabinetRow(title: String, subtitle: String, onClick: () -> Unit) {
    val palette = Theme.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = palette.inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Only this button triggers onClick, because the card itself has no click modifier.
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Открыть", color = palette.brick, fontWeight = FontWeight.SemiBold)
        }
    }
}
