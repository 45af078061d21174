/*
 * Adapts setPeriod into a one-argument (PaymentsPeriod) -> Unit callback, so a period picker needs
 * only the chosen period. The screen states, scope and container are captured once at
 * construction. showsTotals is a plain Boolean, so it keeps its construction-time value, while the
 * MutableState fields hold whatever values they have when the callback runs.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.weltalio.app.AppContainer

/**
 * Функциональный объект выбора периода: передаёт выбранный период в [setPeriod]
 * вместе с захваченными состояниями экрана.
 */
internal class PaymentsPeriodSetter(
    private val periodState: MutableState<PaymentsPeriod>,
    private val scope: CoroutineScope,
    private val reloadJobState: MutableState<Job?>,
    private val pageState: MutableIntState,
    private val hasMoreState: MutableState<Boolean>,
    private val itemsState: MutableState<List<PaymentDTO>>,
    private val isLoadingState: MutableState<Boolean>,
    private val showsTotals: Boolean,
    private val container: AppContainer,
    private val searchState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val summaryState: MutableState<PaymentsSummary?>,
    private val isRefreshingState: MutableState<Boolean>,
) : (PaymentsPeriod) -> Unit {
    /**
     * Arguments are positional, so their order must match setPeriod's parameters. Swapping two
     * MutableState<Boolean> or MutableState<String> arguments would still compile.
     */
    override fun invoke(period: PaymentsPeriod) = setPeriod(
        periodState, scope, reloadJobState, pageState, hasMoreState, itemsState,
        isLoadingState, showsTotals, container, searchState, kindState, errorState,
        summaryState, isRefreshingState, period,
    )
}
