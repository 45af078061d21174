/*
 * Looks up a deal by a number given as digits, then opens the matching deal or sets a not-found
 * error; all of it runs in a coroutine launched in the given scope.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.deals.DealsApi

class TeamChatLookupDealHandler(private val scope: CoroutineScope, private val lookingUpDeal: MutableState<String?>, private val container: AppContainer, private val openedDealId: MutableState<Int?>, private val errorMessage: MutableState<String?>) : (String) -> Unit {
    override fun invoke(number: String) {
        scope.launch {
            lookingUpDeal.value = number
            // A failed request also becomes null, so it is reported as not found; for number 42, a
            // deal numbered S-42 matches but S-042 does not.
            val row = runCatching {
                // Deals are matched by the digits of their document number only.
                DealsApi.list(container.apiClient, 1, "S-$number").results
                    .firstOrNull { deal -> deal.docNumber.filter { c -> c.isDigit() } == number }
            }.getOrNull()
            lookingUpDeal.value = null
            if (row != null) {
                openedDealId.value = row.docId
            } else {
                errorMessage.value = "Сделка № $number не найдена."
            }
        }
    }
}
