package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.copyable
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

// The deal section of the product detail screen. It shows the current deal,
// its copyable number, state badge and customer, and the access, wait and error notices.
@Composable
private fun DealSection(
    detail: ProductDetail,
    hasAccess: Boolean,
    isWaiting: Boolean,
    errorMessage: String?,
    onDealClick: (Int) -> Unit,
) {
    val p = Theme.palette
    val deal = detail.currentDeal
    // False both when there is no deal and when the deal does not hold the product, so the badge
    // then uses the accent colour.
    val holdsProduct = deal?.holdsProduct == true

    // Nothing to show: no deal, nothing pending and no error.
    if (deal == null && !isWaiting && errorMessage == null) return

    Column(modifier = Modifier.fillMaxWidth().glassCard()) {
        DetailSectionHeader("Сделка")
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The card can render without a deal, when only the wait notice or the error is
            // present.
            if (deal != null) {
                // Without access the row stays copyable but gets a null click handler, so a tap
                // does not open the deal. The chevron below and the notice after the row follow
                // the same flag, so their hints match what a tap does.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .copyable(
                            text = deal.number,
                            label = "Номер сделки",
                            onClick = if (hasAccess) ({ onDealClick(deal.id) }) else null,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // An empty number shows the "Сделка" label instead, but the copy
                            // action still takes the raw, possibly empty, number.
                            Text(
                                text = deal.number.ifEmpty { "Сделка" },
                                color = p.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                            )
                            if (deal.stateDisplay.isNotEmpty()) {
                                // The same colour tints the badge background at 14% alpha.
                                val c = if (holdsProduct) p.warning else p.accent
                                Text(
                                    text = deal.stateDisplay,
                                    color = c,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(50))
                                        .background(c.copy(alpha = 0.14f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            }
                        }
                        if (deal.customer.isNotEmpty()) {
                            Text(text = deal.customer, color = p.inkSoft, fontSize = 13.sp)
                        }
                    }
                    if (hasAccess) ChevronIcon()
                }
                if (!hasAccess) {
                    Text(
                        text = "Открыть сделку не позволяет доступ — нужно право «Сделки».",
                        color = p.inkSoft,
                        fontSize = 12.sp,
                    )
                }
            }
            // The wait notice and the error banner do not depend on the deal or on each other, so
            // both may show at once.
            if (isWaiting) Text(text = "Минуту…", color = p.inkSoft, fontSize = 12.sp)
            if (errorMessage != null) ErrorBanner(errorMessage)
        }
    }
}
