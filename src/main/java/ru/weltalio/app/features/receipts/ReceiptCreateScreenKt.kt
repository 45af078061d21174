/*
 * Runs the receipt-creation form's save action and draws two of its pieces: the create button's
 * content and a picker row. All form state lives in MutableState holders passed in by the caller,
 * so writes here recompose any composable that reads them. saveReceipt sets the shared saving and
 * error state, then calls the receipts API in a coroutine. The button content reads the same
 * saving flag to swap its label for a spinner.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Each helper only reads or writes the value of the holder it is given; a read made during
 * composition subscribes the caller to later changes.
 */
private fun readDocNumber(r: MutableState<String>): String = r.value
private fun readWarehouses(r: MutableState<List<WarehouseOption>>): List<WarehouseOption> = r.value
private fun readWarehouse(r: MutableState<WarehouseOption?>): WarehouseOption? = r.value
private fun readSupply(r: MutableState<SupplyOption?>): SupplyOption? = r.value
private fun readDonor(r: MutableState<DonorOption?>): DonorOption? = r.value
private fun readGoodsCategory(r: MutableState<String>): String = r.value
private fun readComment(r: MutableState<String>): String = r.value
private fun readFlag22(r: MutableState<Boolean>): Boolean = r.value
private fun writeFlag22(w: MutableState<Boolean>, v: Boolean) { w.value = v }
private fun readFlag25(r: MutableState<Boolean>): Boolean = r.value
private fun writeFlag25(w: MutableState<Boolean>, v: Boolean) { w.value = v }
private fun readIsSaving(r: MutableState<Boolean>): Boolean = r.value
private fun writeIsSaving(w: MutableState<Boolean>, v: Boolean) { w.value = v }
private fun readErrorMessage(r: MutableState<String?>): String? = r.value

/**
 * Создаёт приёмку на бэке; ничего не делает, пока не выбраны склад и поставка.
 */
private fun saveReceipt(
    scope: CoroutineScope,
    warehouse: MutableState<WarehouseOption?>,
    supply: MutableState<SupplyOption?>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    container: AppContainer,
    haptics: Haptics,
    onCreated: (ReceiptDetail) -> Unit,
    docNumber: MutableState<String>,
    goodsCategory: MutableState<String>,
    donor: MutableState<DonorOption?>,
    comment: MutableState<String>,
) {
    // These returns come before isSaving is set, so a missing warehouse or supply leaves every
    // flag unchanged and shows no feedback.
    val selectedWarehouse = warehouse.value ?: return
    val selectedSupply = supply.value ?: return
    // The flag is set before launching, so the spinner appears on the next frame; clearing
    // errorMessage hides the previous failure's text during the retry.
    isSaving.value = true
    errorMessage.value = null
    scope.launch {
        try {
            // Warehouse and supply are captured at call time, while the other fields are read when
            // the coroutine runs. Only docNumber is trimmed, and an unset donor sends a null id.
            val created = ReceiptsApi.create(
                container.apiClient,
                docNumber.value.trim(),
                selectedWarehouse.id,
                selectedSupply.id,
                goodsCategory.value,
                donor.value?.id,
                comment.value,
            )
            haptics.success()
            onCreated(created)
        } catch (e: CancellationException) {
            // Rethrowing lets scope cancellation end the coroutine instead of being shown to the
            // user as an error message.
            throw e
        } catch (e: Exception) {
            haptics.error()
            errorMessage.value = e.humanized()
        } finally {
            // This runs after success, failure and cancellation alike, so the spinner is cleared
            // on every path.
            isSaving.value = false
        }
    }
}

@Composable
private fun RowScope.createButtonContent(
    palette: ThemePalette,
    isSaving: MutableState<Boolean>,
) {
    // While saving is true, the fixed 16dp spinner takes the place of the text, which keeps the
    // button content compact.
    if (readIsSaving(isSaving)) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = palette.accent,
        )
    } else {
        Text("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", color = palette.accent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun PickerRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = Theme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the remaining width, which keeps the chevron at the end. Long
        // labels are cut to one line with an ellipsis, and selected changes only the text colour.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) palette.ink else palette.inkSoft,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ChevronIcon()
    }
}
