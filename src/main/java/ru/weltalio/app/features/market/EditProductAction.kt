/*
 * Stores its captured product into the shared editing state whenever invoked as a no-argument
 * callback.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

/**
 * Устанавливает редактируемый товар.
 */
internal class EditProductAction(
    private val product: MyProductDTO,
    private val editing: MutableState<MyProductDTO?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any product already being edited.
        editing.value = product
    }
}
