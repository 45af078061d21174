/*
 * Two composables show products identical to a given one. SameProductsCard loads that data itself
 * through ProductsApi.same, keyed on productId. It renders a short preview and passes the loaded
 * SameProducts object out through onShowAll. SameProductsListScreen receives that object and lists
 * all of it in a scrolling column without fetching anything. In both, tapping a product only calls
 * onOpenProduct; navigation is left to the caller.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Карточка «Точно такие же товары»: до 3 товаров сразу + кнопка
 * «Показать все — N», если товаров больше трёх.
 * Ничего не показывает, пока данные не загружены, при ошибке загрузки,
 * а также когда count<=0 или список пуст.
 */
@Composable
fun SameProductsCard(
    container: AppContainer,
    productId: Int,
    onShowAll: (SameProducts) -> Unit = {},
    onOpenProduct: (ProductList) -> Unit,
) {
    val palette = Theme.palette
    // Keying remember on productId drops the old result when the id changes, so the previous
    // product's list is not shown while the new one loads.
    val same = remember(productId) { mutableStateOf<SameProducts?>(null) }
    // The effect restarts whenever productId changes, which cancels any request still running for
    // the old id.
    LaunchedEffect(productId) {
        // Any exception from the request becomes null, so a failed load looks the same as one
        // still in progress: the card stays hidden and is never retried for this id.
        same.value = runCatching {
            ProductsApi.same(container.apiClient, productId)
        }.getOrNull()
    }

    // Returning early emits no UI; the function runs again once same.value is set, because it
    // reads that state.
    val sameValue = same.value ?: return
    if (sameValue.count <= 0 || sameValue.products.isEmpty()) return

    // take(3) is safe on shorter lists, so two loaded products give two rows.
    val firstThree = sameValue.products.take(3)

    Column(
        modifier = Modifier.fillMaxWidth().glassCard(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Точно такие же товары",
                color = palette.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The badge shows the total reported by the backend, which can be larger than the
            // number of products actually received.
            StatusBadge(sameValue.count.toString(), palette.accent)
        }

        // A divider goes only between rows, so three rows get two dividers.
        firstThree.forEachIndexed { index, item ->
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 14.dp),
                    color = palette.border,
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                ProductCard(product = item, onClick = { onOpenProduct(item) })
            }
        }

        // This depends on how many products were received, not on count. For example, five
        // received products give three rows plus "Показать все — 5".
        if (sameValue.products.size > 3) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 14.dp),
                color = palette.border,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onShowAll(sameValue) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Показать все — ${sameValue.products.size}",
                    color = palette.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = palette.inkSoft,
                )
            }
        }
    }
}

/**
 * Полный список «Такие же товары» в том порядке, в каком его вернул backend.
 * Если count больше числа полученных товаров, внизу показывается подсказка
 * уточнить поиск на сайте.
 */
@Composable
fun SameProductsListScreen(
    same: SameProducts,
    onBack: () -> Unit,
    onOpenProduct: (ProductList) -> Unit,
) {
    val palette = Theme.palette
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Шапка: back + title + total в одной строке.
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = palette.brick,
                )
            }
            Text(
                text = "Такие же товары",
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            StatusBadge(same.count.toString(), palette.accent)
            // The spacer keeps the badge away from the right edge of the header.
            Spacer(modifier = Modifier.width(12.dp))
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys by product id keep item state tied to the product when the list changes;
            // LazyColumn requires the keys to be unique, so repeated ids in products would fail at
            // runtime.
            items(same.products, key = { it.id }) { item ->
                Column(modifier = Modifier.fillMaxWidth().glassCard().padding(12.dp)) {
                    ProductCard(product = item, onClick = { onOpenProduct(item) })
                }
            }
            // For example, count 40 with 20 received shows "Показаны первые 20 из 40"; when count
            // is at most the received size, no hint is added.
            if (same.count > same.products.size) {
                item {
                    Text(
                        text = "Показаны первые ${same.products.size} из ${same.count} — уточните поиск на сайте.",
                        color = palette.inkSoft,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
