/*
 * A no-argument action that calls the held callback with its stored option string.
 */
package ru.weltalio.app.features.products

private class ValuePickerOptionAction(
    private val onPick: (String) -> Unit,
    private val opt: String,
) : () -> Unit {
    override fun invoke() = onPick(opt)
}
