/*
 * A zero-argument action that, on each call, passes its fixed option to onPick.
 */
package ru.weltalio.app.features.receipts

private class SupplyOptionPickAction(
    private val onPick: (SupplyOption) -> Unit,
    private val option: SupplyOption,
) : () -> Unit {
    override fun invoke() {
        onPick(option)
    }
}
