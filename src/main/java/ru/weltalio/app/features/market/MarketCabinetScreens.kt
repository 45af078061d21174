/*
 * Shows a market cabinet: a home body plus profile, legal and access sub-screens, selected by a
 * route kept as an enum name string. On entry it loads the profile and then the legal info into
 * remembered state, which the body and the edit screens share. An edit screen passes back its
 * saved DTO, which replaces the held value, and then sets the route to HOME. Only the route
 * survives as saveable state.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.theme.Theme

@Composable
fun MarketCabinetScreen(container: AppContainer, onBack: () -> Unit, onExit: () -> Unit = {}) {
    val palette = Theme.palette
    // Kept as the enum name so rememberSaveable can store it; it must always hold a CabinetRoute
    // name, because it is parsed with enumValueOf.
    val route = rememberSaveable { mutableStateOf(CabinetRoute.HOME.name) }
    val profile = remember { mutableStateOf<MarketProfileDTO?>(null) }
    val legal = remember { mutableStateOf<LegalInfoDTO?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loads the profile (reporting a failure as an error) and then the legal info (null on failure).
    LaunchedEffect(Unit) {
        // Awaited before the legal request, so legal info is requested only after this call
        // finishes, whether it succeeds or fails.
        runCatching { MarketApi.profile(container.apiClient) }
            .onSuccess { writeProfile(profile, it) }
            .onFailure { writeError(error, humanized(it)) }
        writeLegal(legal, runCatching { MarketParityApi.legalInfo(container.apiClient) }.getOrNull())
    }
    // Maps HOME to null, so PushPop gets no current sub-screen; for example, "LEGAL" gives
    // CabinetRoute.LEGAL.
    val activeRoute = enumValueOf<CabinetRoute>(readRoute(route)).takeIf { it != CabinetRoute.HOME }
    PushPop(
        current = activeRoute,
        forward = { r ->
            when (r) {
                CabinetRoute.PROFILE -> MarketProfileEditScreen(
                    container = container,
                    dto = readProfile(profile),
                ) {
                    writeProfile(profile, it)
                    // "HOME" must match CabinetRoute.HOME.name so the parse above succeeds.
                    writeRoute(route, "HOME")
                }
                CabinetRoute.LEGAL -> MarketLegalScreen(
                    container = container,
                    dto = readLegal(legal),
                ) {
                    writeLegal(legal, it)
                    writeRoute(route, "HOME")
                }
                CabinetRoute.ACCESS -> MarketAccessScreen(container, onExit) { writeRoute(route, "HOME") }
                CabinetRoute.HOME -> {}
            }
        },
        onSettled = { writeRoute(route, "HOME") },
    ) {
        // Gets the state holders themselves, so it can change the route and read profile, legal
        // and error.
        MarketCabinetBody(
            palette = palette,
            onBack = onBack,
            route = route,
            error = error,
            profile = profile,
            legal = legal,
        )
    }
}

/**
 * Each reader returns the holder's value at call time, so a read during composition follows later
 * writes.
 */
private fun readRoute(route: MutableState<String>): String = route.value

private fun readProfile(profile: MutableState<MarketProfileDTO?>): MarketProfileDTO? = profile.value

private fun readLegal(legal: MutableState<LegalInfoDTO?>): LegalInfoDTO? = legal.value

private fun readError(error: MutableState<String?>): String? = error.value
