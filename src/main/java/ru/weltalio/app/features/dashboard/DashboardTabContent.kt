/*
 * Maps a HomeRoute to the composable that renders it, passing each shown section the shared
 * AppContainer and a back callback that calls navigateHome with HOME on the same MutableState.
 * Four routes go through AccessGate before their content, and Sales and Logistics use the small
 * wrappers at the bottom.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.crm.LogisticsScreen
import ru.weltalio.app.features.crm.SalesScreen
import ru.weltalio.app.features.deals.DealsSection
import ru.weltalio.app.features.documents.PaymentsSection
import ru.weltalio.app.features.documents.ReturnsSection
import ru.weltalio.app.features.documents.TransfersSection
import ru.weltalio.app.features.donors.DonorsSection
import ru.weltalio.app.features.inventory.InventorySection
import ru.weltalio.app.features.products.ProductsSection
import ru.weltalio.app.features.profile.ProfileSection
import ru.weltalio.app.features.receipts.ReceiptsSection
import ru.weltalio.app.features.team.TeamScreen
import ru.weltalio.app.features.writeoffs.WriteoffsSection
import ru.weltalio.app.ui.AccessGate

// Shows the section for the given home route; each section's back action returns to HOME.
// Gated sections are wrapped in an AccessGate keyed by the required permission.
@Composable
internal fun DashboardTabContent(container: AppContainer, onOpen: () -> Unit, state: MutableState<HomeRoute>, route: HomeRoute) {
    // HOME and any route not listed fall to the else branch, which renders nothing, so a newly
    // added HomeRoute value shows an empty area until it gets a branch here.
    when (route) {
        HomeRoute.DEALS -> DealsSection(container) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.RECEIPTS -> ReceiptsSection(container) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.WRITEOFFS -> WriteoffsSection(container) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.INVENTORY -> InventorySection(container) { navigateHome(state, HomeRoute.HOME) }
        // The back lambda goes both to AccessGate and, inside SalesContent, to SalesScreen; both
        // call navigateHome with HOME.
        HomeRoute.SALES -> AccessGate("crm.sales", container, { navigateHome(state, HomeRoute.HOME) }) { SalesContent(container, state) }
        HomeRoute.LOGISTICS -> AccessGate("crm.logistics", container, { navigateHome(state, HomeRoute.HOME) }) { LogisticsContent(container, state) }
        HomeRoute.ANALYTICS -> AccessGate("fin.sales_analytics", container, { navigateHome(state, HomeRoute.HOME) }) { SalesAnalyticsContent(container, state) }
        HomeRoute.MARKET -> AccessGate("market.access", container, { navigateHome(state, HomeRoute.HOME) }) { MarketContent(container, state) }
        HomeRoute.RETURNS -> ReturnsSection(container) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.TRANSFERS -> TransfersSection(container) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.PAYMENTS -> PaymentsSection(container) { navigateHome(state, HomeRoute.HOME) }
        // Chat and tasks share TeamScreen; only the mode string passed second tells them apart.
        HomeRoute.TEAM_CHAT -> TeamScreen(container, "chat") { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.TASKS -> TeamScreen(container, "tasks") { navigateHome(state, HomeRoute.HOME) }
        // Donors and Products are the only sections also handed onOpen, the caller's callback.
        HomeRoute.DONORS -> DonorsSection(container, onOpen) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.PRODUCTS -> ProductsSection(container, onOpen) { navigateHome(state, HomeRoute.HOME) }
        HomeRoute.PROFILE -> ProfileSection(container) { navigateHome(state, HomeRoute.HOME) }
        else -> Unit
    }
}

/**
 * Wraps SalesScreen so the gate's content lambda needs only container and state; the back action
 * is built here from state.
 */
@Composable
internal fun SalesContent(container: AppContainer, state: MutableState<HomeRoute>) {
    SalesScreen(container) { navigateHome(state, HomeRoute.HOME) }
}

/**
 * Same pattern as SalesContent, for LogisticsScreen.
 */
@Composable
internal fun LogisticsContent(container: AppContainer, state: MutableState<HomeRoute>) {
    LogisticsScreen(container) { navigateHome(state, HomeRoute.HOME) }
}
