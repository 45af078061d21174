package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

// Сделка.
// Выполняет действие и применяет его результат к сделке/тексту ошибки.
suspend fun runDealDetailAction(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>
) {
    // The action is taking the deal to work; all four state holders are passed through unchanged.
    runDealAction(haptics, onChanged, isActing, deal, actionError, { takeToWork(container, dealId) })
}
