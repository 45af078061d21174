package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.Haptics

/**
 * Runs one deal action: [block]'s returned deal replaces the shown one, with a success haptic and
 * [onChanged]; a failure gives the error haptic and its text in [actionError].
 */
suspend fun runDealAction(
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
    block: suspend () -> DealDTO,
) {
    isActing.value = true
    try {
        deal.value = block()
        haptics.success()
        actionError.value = null
        onChanged()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        actionError.value = e.humanized()
    } finally {
        isActing.value = false
    }
}
