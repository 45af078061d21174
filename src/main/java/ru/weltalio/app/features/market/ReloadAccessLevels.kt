/*
 * Reloads access levels by passing the container and the shared levels, error and loading states
 * unchanged to loadAccessLevels.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

suspend fun reloadAccessLevels(container: AppContainer, levels: MutableState<List<AccessLevelDTO>>, error: MutableState<String?>, loading: MutableState<Boolean>) { loadAccessLevels(container, levels, error, loading) }
