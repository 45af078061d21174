/*
 * Shows a card of earlier digitization matches for the product being edited, or nothing when there
 * are none. A LaunchedEffect keyed by the trimmed name and donor id calls DigitSuggestApi.suggest
 * and stores the result in remembered state. Recomposition then renders up to four rows from that
 * state. Tapping a row reports the candidate through onPick, and tapping its price reports a price
 * string through onPickPrice.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.MoneyInput
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Баннер «Уже оцифровывали» во вкладке «Основное» карточки товара.
 * Показывается только когда suggest вернул ≥1 совпадение (пустой список → ничего).
 * Тап по номеру → onPick(candidate).
 * Тап по цене → onPickPrice(цена).
 */
@Composable
fun DigitSuggestBanner(
    container: AppContainer,
    name: String,
    donorId: Int?,
    excludeProductId: Int?,
    onPick: (DigitSuggestCandidate) -> Unit,
    onPickPrice: (String) -> Unit,
) {
    val p = Theme.palette
    // Only the effect below writes this list, and it survives recomposition. Changing
    // excludeProductId alone does not start a new load, because it is not an effect key.
    var candidates by remember { mutableStateOf<List<DigitSuggestCandidate>>(emptyList()) }

    // Грузим при изменении name/donorId
    LaunchedEffect(name.trim(), donorId) {
        val nameTrimmed = name.trim()
        // With no donor, or with a name such as " ab " that trims to fewer than three characters,
        // the list is cleared and no request is made.
        if (donorId == null || nameTrimmed.length < 3) {
            candidates = emptyList()
            return@LaunchedEffect
        }
        // If the request throws, the list becomes empty, which hides the whole banner.
        candidates = runCatching {
            DigitSuggestApi.suggest(container.apiClient, nameTrimmed, donorId, excludeProductId)
        }.getOrDefault(emptyList())
    }

    // Пустой список — баннер не показываем
    if (candidates.isEmpty()) return

    Column(Modifier.fillMaxWidth().glassCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {

        Text(
            "Уже оцифровывали",
            color = p.inkSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // At most the first four candidates are shown, in the order suggest returned them.
        candidates.take(4).forEach { cand ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(cand) },
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        cand.number,
                        color = p.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )

                    // Бейджи: confirmations, motorOk
                    if (cand.confirmations > 1) {
                        // A single confirmation gets no badge; the badge appears from two upward,
                        // for example "×3".
                        StatusBadge("×${cand.confirmations}", p.success)
                    }
                    // motorOk is nullable, so it is compared with false explicitly; null shows no
                    // badge.
                    if (cand.motorOk == false) {
                        StatusBadge("мотор другой", p.warning)
                    }
                    // A missing or non-numeric price falls back to 0.0 and is hidden; for example
                    // "1500" parses to 1500.0 and is shown. Elvis binds tighter than the
                    // comparison.
                    if ((cand.priceTypical ?: "").toDoubleOrNull() ?: 0.0 > 0) {
                        // Тап по цене подставляет в поле цены (через MoneyInput.plain).
                        Text(
                            moneyDisplay(cand.priceTypical),
                            color = p.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f).clickable { onPickPrice(MoneyInput.plain(cand.priceTypical)) },
                        )
                    }
                }

                // Строка авто из source
                cand.source?.carLine?.ifEmpty { null }?.let { line ->
                    Text(
                        line,
                        color = p.inkSoft,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        Text(
            "Тап — подставить номер и кроссы.",
            color = p.inkSoft,
            fontSize = 11.sp,
        )
    }
}
