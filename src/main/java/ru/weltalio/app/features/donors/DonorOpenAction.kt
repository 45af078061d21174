/*
 * A zero-argument callback that marks this donor as opened by writing its id into shared state.
 */
package ru.weltalio.app.features.donors

import androidx.compose.runtime.MutableState

internal class DonorOpenAction(
    private val donor: DonorList,
    private val openedDonorId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        openedDonorId.value = donor.id
    }
}
