/*
 * Shows a bottom sheet where the user picks the cash register for a refund and confirms it. On
 * first entry it loads payment sources from DealDetailApi through the container's apiClient. The
 * chosen source lives in local state, is offered to LabeledPicker as id/title string pairs and is
 * looked up again by id string. Confirming passes the chosen id, or null when none is chosen, to
 * onSubmit; the cancel button and dismissing the sheet both call onDismiss.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.deals.DealDetailApi
import ru.weltalio.app.features.deals.PaymentSourceOption
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/** Выбор кассы для возврата; по умолчанию «без кассы», единственная касса выбирается сама. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefundSourceSheet(container: AppContainer, onDismiss: () -> Unit, onSubmit: (Int?) -> Unit) {
    val palette = Theme.palette
    var sources by remember { mutableStateOf<List<PaymentSourceOption>>(emptyList()) }
    // Null stands for refunding without a register, and the header shows "Без кассы" for it.
    var source by remember { mutableStateOf<PaymentSourceOption?>(null) }
    // Keyed on Unit, so the load runs once while the sheet stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure of the request gives an empty list, so the picker has no options and
        // submitting sends null.
        sources = runCatching { DealDetailApi.paymentSources(container.apiClient) }.getOrDefault(emptyList())
        // Auto-selects only when exactly one source exists: a single source with id 5 makes submit
        // send 5 without touching the picker, while two or more leave the choice null until the
        // user picks.
        if (source == null && sources.size == 1) source = sources.first()
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        Column(Modifier.padding(16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("Отмена", color = palette.accent) }
                Text(
                    "Провести возврат",
                    modifier = Modifier.weight(1f),
                    color = palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.serif,
                    textAlign = TextAlign.Center,
                )
                // Submitting does not call onDismiss here, so closing the sheet after submit is up
                // to the caller's onSubmit.
                TextButton(onClick = { onSubmit(source?.id) }) { Text("Провести", color = palette.accent, fontWeight = FontWeight.SemiBold) }
            }
            Column(
                Modifier.fillMaxWidth().glassCard().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val cashTitle = source?.title ?: "Без кассы"
                // Ids are turned into strings for the picker, and onChange matches them back
                // against the same list; an id not found there resets the choice to null.
                LabeledPicker(
                    label = "Касса возврата",
                    value = cashTitle,
                    options = sources.map { it.id.toString() to it.title },
                    onChange = { id -> source = sources.firstOrNull { it.id.toString() == id } },
                )
                Text(
                    "Касса нужна только для денежной части: часть, оплаченная с баланса, вернётся на баланс клиента.",
                    color = palette.inkSoft,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
