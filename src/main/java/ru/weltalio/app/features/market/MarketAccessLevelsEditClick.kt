/*
 * Click handler that stores its captured level in the shared editing state, selecting that level
 * for editing.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

class MarketAccessLevelsEditClick(
    private val level: AccessLevelDTO,
    private val editing: MutableState<AccessLevelDTO?>
) : () -> Unit {
    override fun invoke() {
        editing.value = level
    }
}
