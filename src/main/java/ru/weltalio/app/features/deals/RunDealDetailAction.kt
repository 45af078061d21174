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
    // dealDetailAction is evaluated here as an argument, before dealDetailScreenRun starts; all
    // four state holders are passed through unchanged.
    dealDetailScreenRun(haptics, onChanged, isActing, deal, actionError, dealDetailAction(container, dealId))
}
