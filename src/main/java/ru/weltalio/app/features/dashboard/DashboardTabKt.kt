/*
 * Wraps single reads and writes of Compose state holders in top-level functions, so callers pass
 * the holder itself rather than its current value; each setter assigns directly, with no check
 * against the old value.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.core.store.AuthUser
import ru.weltalio.app.core.store.CompanyMembershipInfo
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.features.news.NewsItem

// Small helpers that set and read the state values used by the dashboard composables.
internal fun setRoute(state: MutableState<HomeRoute>, route: HomeRoute) { state.value = route }
/**
 * Passing null is allowed and clears the stored item.
 */
internal fun setNewsItem(state: MutableState<NewsItem?>, item: NewsItem?) { state.value = item }
/**
 * Reading value inside composition subscribes the caller, so it recomposes when a new set is
 * assigned.
 */
internal fun readPinnedSet(state: androidx.compose.runtime.State<Set<String>>): Set<String> = state.value
internal fun readLabel(state: androidx.compose.runtime.State<String?>): String? = state.value
internal fun readMemberships(state: androidx.compose.runtime.State<List<CompanyMembershipInfo>?>): List<CompanyMembershipInfo>? = state.value
internal fun readHiddenSet(state: androidx.compose.runtime.State<Set<String>>): Set<String> = state.value
internal fun readTags(state: androidx.compose.runtime.State<List<String>>): List<String> = state.value
internal fun setStats(state: MutableState<DashboardStats?>, s: DashboardStats?) { state.value = s }
internal fun setTimestamp(state: MutableState<Long>, value: Long) { state.value = value }
internal fun setNewsList(state: MutableState<List<NewsItem>?>, value: List<NewsItem>?) { state.value = value }
internal fun setLabel(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Writes intValue, the primitive Int property of MutableIntState, so the value is not boxed.
 */
internal fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setTitle(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setFilter(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readUser(state: androidx.compose.runtime.State<AuthUser?>): AuthUser? = state.value
/**
 * The whole map is replaced in one assignment, so readers see every metric change at once.
 */
internal fun setMetrics(state: MutableState<Map<TodayMetric, Int>>, value: Map<TodayMetric, Int>) { state.value = value }
