/*
 * Shows a Compose screen that lists the account's login sessions fetched through SessionsApi and
 * lets the user revoke one session or every session but the current one. The rows, loading, error
 * and busy values are remembered screen state that loadSessions updates only through the callbacks
 * it is given. loadSessions runs on first composition and again after each successful revoke, so
 * the list always reflects a fresh server read. lastSeen and loggedAt turn ISO-8601 instant
 * strings into Russian relative or calendar text in the device's default time zone.
 */
package ru.weltalio.app.features.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * «Входы и устройства»: список активных входов в учётную запись.
 * Можно завершить отдельный вход или сразу все, кроме текущего устройства;
 * текущее устройство помечается и завершить его отсюда нельзя.
 */
@Composable
fun SessionsScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<LoginSessionDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The busy flag is shared by the revoke-all box and every per-row revoke link, so only one
    // revoke request can be started at a time.
    var busy by remember { mutableStateOf(false) }

    // The effect is keyed on Unit, so it loads once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        loadSessions(container, onLoading = { loading = it }, onRows = { rows = it },
            onError = { error = it })
    }

    Column(Modifier.fillMaxSize().background(p.background).verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = p.ink) }
            Text("Входы и устройства", color = p.ink, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            Text("Здесь видно, где выполнен вход в вашу учётную запись. Если узнаёте не всё — " +
                "завершите лишние входы: на этих устройствах систему попросит войти заново.",
                color = p.inkSoft, fontSize = 13.sp)

            // An error stays on screen until a later successful load clears it through
            // onError(null); a failed revoke sets it but does not trigger a reload.
            error?.let { Text(it, color = p.danger, fontSize = 13.sp) }

            // The current device is excluded from the count. For example, three rows with one
            // marked current show "(2)", and with only the current row the box is hidden entirely.
            val others = rows.count { !it.current }
            if (others > 0) {
                Box(Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .glassCard()
                    .clickable(enabled = !busy) {
                        // The coroutine runs in the remembered scope, so it is cancelled if the
                        // screen leaves composition. busy is reset in finally whether the revoke
                        // succeeds or throws.
                        scope.launch {
                            busy = true
                            try {
                                SessionsApi.revokeOthers(container.apiClient)
                                // The reload runs only after revokeOthers returns; if the revoke
                                // throws, the old rows stay and only the error text changes.
                                loadSessions(container, onLoading = { loading = it },
                                    onRows = { rows = it }, onError = { error = it })
                            } catch (_: Exception) { error = "Не удалось завершить входы." } finally { busy = false }
                        }
                    }
                    .padding(14.dp)) {
                    Text("Завершить все входы, кроме этого ($others)",
                        color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // The spinner takes priority, so during a reload the rows from the previous load are
            // hidden rather than shown stale.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (rows.isEmpty()) {
                Text("Активных входов нет.", color = p.inkSoft, fontSize = 13.sp)
            } else {
                rows.forEach { s ->
                    Row(Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .glassCard()
                        .padding(14.dp),
                        verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(s.device, color = p.ink, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold)
                                if (s.current)
                                    Text("  это устройство", color = p.accent, fontSize = 11.sp)
                            }
                            // ipAddress is optional; when it is null, the line shows only the
                            // last-seen text, with no separator.
                            Text(lastSeen(s.lastSeenAt) + (s.ipAddress?.let { " · $it" } ?: ""),
                                color = p.inkSoft, fontSize = 12.sp)
                            Text("вход " + loggedAt(s.loggedAt), color = p.inkSoft, fontSize = 12.sp)
                        }
                        // The current session gets no revoke link, so it can only be revoked from
                        // the revoke-all action's server side, never from this row.
                        if (!s.current) {
                            Text("Завершить",
                                color = p.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(enabled = !busy) {
                                    scope.launch {
                                        busy = true
                                        try {
                                            // The sid comes from the row whose link was tapped,
                                            // captured in the click lambda for that row.
                                            SessionsApi.revoke(container.apiClient, s.sid)
                                            loadSessions(container, onLoading = { loading = it },
                                                onRows = { rows = it }, onError = { error = it })
                                        } catch (_: Exception) { error = "Не удалось завершить вход." } finally { busy = false }
                                    }
                                }.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Success replaces the rows and clears the error. Failure keeps the previous rows and sets a
 * load-error message. In both cases loading is set back to false in finally.
 */
private suspend fun loadSessions(
    container: AppContainer, onLoading: (Boolean) -> Unit,
    onRows: (List<LoginSessionDto>) -> Unit, onError: (String?) -> Unit
) {
    onLoading(true)
    try { onRows(SessionsApi.list(container.apiClient)); onError(null) }
    catch (_: Exception) { onError("Не удалось загрузить список входов.") }
    finally { onLoading(false) }
}

/**
 * Both formatters use Russian month names and are built once; DateTimeFormatter is immutable, so
 * sharing them across calls is fine.
 */
private val RU_DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
private val RU_LOGGED = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))

/**
 * A null or unparseable timestamp yields a dash. Otherwise the age in whole minutes picks the
 * wording: under 2 means active now, and under 60 gives minutes. For example, 90 minutes gives
 * 90/60 = 1, so "1 ч назад", while 1500 minutes gives 25 hours and falls through to a calendar
 * day.
 */
private fun lastSeen(iso: String?): String {
    if (iso == null) return "—"
    val t = runCatching { Instant.parse(iso) }.getOrNull() ?: return "—"
    val mins = Duration.between(t, Instant.now()).toMinutes()
    return when {
        // A timestamp slightly in the future gives negative minutes, which also lands here.
        mins < 2 -> "активно сейчас"
        mins < 60 -> "$mins мин назад"
        mins / 60 < 24 -> "${mins / 60} ч назад"
        else -> RU_DAY.format(t.atZone(ZoneId.systemDefault()))
    }
}

/**
 * If the login time cannot be parsed as an Instant, the raw string is shown unchanged instead of a
 * dash.
 */
private fun loggedAt(iso: String) =
    runCatching { Instant.parse(iso) }.getOrNull()
        ?.let { RU_LOGGED.format(it.atZone(ZoneId.systemDefault())) }
        ?: iso
