package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.weltalio.app.AppContainer

@Composable
internal fun LazyItemScope.PaymentItemContent(
    items: List<KitPaymentDTO>, index: Int, scope: CoroutineScope, container: AppContainer,
    error: MutableState<String?>, payments: MutableState<List<KitPaymentDTO>>,
    pending: MutableState<PendingPaymentsDTO>, loading: MutableState<Boolean>
) {
    // Throws if index is outside items, so callers must pass an index taken from the same list.
    val item = items[index]
    // The row action is kept across recompositions until the scope, container or payment changes.
    val onClick = remember(scope, container, item) { MarketPaymentDeleteClick(scope, container, item, error, payments, pending, loading) }
    PaymentRow(item, onClick)
}
