/*
 * Draws one row of the seller's own listings inside a lazy list: thumbnail, title, kind and status
 * badges, an optional moderation badge, the price, the buyer name and a trailing chevron. The
 * class holds the whole item list, a shared editing state and the palette. Content receives only
 * an index and looks up the DTO itself. A tap on the row runs an EditProductAction built from that
 * DTO and the shared editing state.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

// Строка «Мои товары»: миниатюра + [название] [тип][статус] нижняя строка цена +
// покупатель для проданных.
@Suppress("LongMethod")
internal class MarketMyProductItemContent(
    private val items: List<MyProductDTO>,

    private val editing: MutableState<MyProductDTO?>,

    private val p: ThemePalette
) {
    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list item; index must
     * lie within items, or the lookup below throws.
     */
    @Composable
    fun LazyItemScope.Content(
        index: Int
    ) {
        val dto = items[index]
        // Keyed on dto, so the click action is rebuilt only when the row's DTO changes by
        // equality; recompositions with the same item reuse the same action instance.
        val onClick = remember(dto) {
            EditProductAction(dto, editing)
        }
        Row(
            modifier = Modifier.fillMaxWidth().glassCard()
                .clickable(onClick = onClick)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MarketThumb(dto.imageUrl, 64)
            // weight(1f) gives the text column all the width left after the thumbnail and the
            // chevron, which keeps the chevron pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = dto.title,
                    color = p.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the exact value "service" gets the service label; any other kind value
                    // falls back to the product label.
                    StatusBadge(
                        if (dto.kind == "service") {
                            "Услуга"
                        } else {
                            "Товар"
                        },
                        p.accent
                    )
                    // The badge text comes from MarketLabels, while the colour is picked from the
                    // raw status string: "active" gives success, "sold" gives brick, and any other
                    // value gives inkSoft.
                    val s = MarketLabels.listingStatus(dto.status)
                    val status = dto.status
                    StatusBadge(
                        s,
                        when (status) {
                            "active" -> {
                                p.success
                            }

                            "sold" -> {
                                p.brick
                            }

                            else -> {
                                p.inkSoft
                            }
                        }
                    )
                    // Бейдж модерации показывается только для заблокированных записей.
                    if (dto.isBlocked) {
                        StatusBadge("Блок модерации", p.danger)
                    }
                }
                // MarketLabels formats the amount together with its currency; the text uses the
                // same brick colour as the sold badge.
                Text(
                    text = MarketLabels.price(
                        dto.price,
                        dto.priceCurrency
                    ),
                    color = p.brick,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // «Покупатель: имя» показывается только если имя непустое.
                dto.soldToName?.takeIf { it.isNotEmpty() }?.let { name ->
                    Text(
                        text = "Покупатель: $name",
                        color = p.inkSoft,
                        fontSize = 11.sp
                    )
                }
            }
            ChevronIcon()
        }
    }
}
