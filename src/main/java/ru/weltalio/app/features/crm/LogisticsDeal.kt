/*
 * Launches a coroutine that asks CrmApi to build a deal from the order's id, then reports back
 * only through the callbacks: a summary notice on success, a humanized error message on failure.
 */
package ru.weltalio.app.features.crm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal fun createLogisticsDeal(
    app: AppContainer,
    order: LogisticsOrder,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    setError: (String) -> Unit,
    setDealNotice: (String) -> Unit,
) {
    scope.launch {
        try {
            val result = CrmApi.createDealFromLogistics(app.apiClient, order.id)
            setDealNotice("Сделка ${result.docNumber}: строк ${result.linesAdded}, не сопоставлено ${result.unresolved}")
            // Runs only after both the request and the notice succeed, so a failed call leaves the
            // caller's data unrefreshed.
            onChanged()
        } catch (exc: Exception) {
            setError(exc.humanized())
        }
    }
}
