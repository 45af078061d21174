/*
 * Gives the donor picker sheet a top-row action whose label and click behaviour both depend on the
 * current DonorPickerMode, and defines one-line setters that each replace the value held by a
 * MutableState so that Compose readers of that state recompose. The label lambda and the click
 * lambda take the same mode state, pass it to donorPickerSheetLambda130 when they run, and compare
 * the result with LIST. This keeps them consistent: the label reads Закрыть exactly when a click
 * would call onDismiss. The click handler changes mode only through donorPickerSheetLambda131 and
 * clears the name only through donorPickerSheetLambda167.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.weltalio.app.ui.theme.ThemePalette

// The donor picker's mode handling and a set of small state setters used by the screen and its pickers.
private fun supplyPickerSheetLambda79(state: MutableState<String>, value: String) { state.value = value }

/**
 * Each setter here only assigns, with no checks, so an empty list or an empty string is stored
 * exactly as given.
 */
private fun supplyPickerSheetLambda82(state: MutableState<List<SupplyOption>>, value: List<SupplyOption>) { state.value = value }

private fun supplyPickerSheetLambda91(state: MutableState<String>, value: String) { state.value = value }

private fun supplyPickerSheetLambda94(state: MutableState<String>, value: String) { state.value = value }

private fun supplyPickerSheetLambda97(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun donorPickerSheetLambda178(
    palette: ThemePalette,
    mode: MutableState<DonorPickerMode>
): @Composable RowScope.() -> Unit {
    // The mode is checked inside the lambda rather than when the lambda is built, so each time the
    // row composes it shows the label for the mode current at that moment.
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = if (donorPickerSheetLambda130(mode) == DonorPickerMode.LIST) "Закрыть" else "Назад",
            color = palette.accent
        )
    }
    return content
}

private fun donorPickerSheetLambda176(
    onDismiss: () -> Unit,
    mode: MutableState<DonorPickerMode>,
    name: MutableState<String>
): Function0<Unit> {
    // Each click moves the sheet back one step. From LIST it closes the sheet, and from CREATE it
    // returns to LIST without touching the name.
    val onClick: Function0<Unit> = {
        when (donorPickerSheetLambda130(mode)) {
            DonorPickerMode.LIST -> {
                onDismiss()
            }
            DonorPickerMode.CREATE -> donorPickerSheetLambda131(mode, DonorPickerMode.LIST)
            else -> {
                // Any mode other than LIST or CREATE steps back to CREATE. The name is cleared
                // first, so the create form opens empty: whatever text was typed becomes an empty
                // string before the mode switches.
                donorPickerSheetLambda167(name, "")
                donorPickerSheetLambda131(mode, DonorPickerMode.CREATE)
            }
        }
    }
    return onClick
}

private fun receiptCreateScreenLambda2(state: MutableState<String>, value: String) { state.value = value }

private fun receiptCreateScreenLambda5(state: MutableState<List<WarehouseOption>>, value: List<WarehouseOption>) { state.value = value }

private fun receiptCreateScreenLambda8(state: MutableState<WarehouseOption>, value: WarehouseOption) { state.value = value }

private fun receiptCreateScreenLambda11(state: MutableState<SupplyOption>, value: SupplyOption) { state.value = value }

private fun receiptCreateScreenLambda14(state: MutableState<DonorOption>, value: DonorOption) { state.value = value }

private fun receiptCreateScreenLambda17(state: MutableState<String>, value: String) { state.value = value }

private fun receiptCreateScreenLambda20(state: MutableState<String>, value: String) { state.value = value }

private fun receiptCreateScreenLambda32(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda134(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda137(state: MutableState<List<DonorOption>>, value: List<DonorOption>) { state.value = value }

/**
 * This setter is internal, unlike most setters here, so code elsewhere in the module can set a
 * CatalogOption state through it.
 */
internal fun donorPickerSheetLambda143(state: MutableState<CatalogOption>, value: CatalogOption) { state.value = value }

internal fun donorPickerSheetLambda146(state: MutableState<CatalogOption>, value: CatalogOption) { state.value = value }

private fun donorPickerSheetLambda149(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda152(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda155(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda158(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda164(state: MutableState<String>, value: String) { state.value = value }

internal fun donorPickerSheetLambda167(state: MutableState<String>, value: String) { state.value = value }

private fun donorPickerSheetLambda170(state: MutableState<List<CatalogOption>>, value: List<CatalogOption>) { state.value = value }

/**
 * This is the only DonorPickerMode setter here. The click handler above uses it for both of its
 * backward steps.
 */
internal fun donorPickerSheetLambda131(state: MutableState<DonorPickerMode>, value: DonorPickerMode) { state.value = value }
