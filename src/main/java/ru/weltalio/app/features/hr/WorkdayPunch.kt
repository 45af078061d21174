/*
 * Sends a workday punch and turns its outcome into Compose state: the returned HrMe, a cleared
 * history, a bumped reload counter and a user-facing message. When the response asks for a better
 * position, punchWithRequest hands off to chaseGeo, which waits for a fix, attaches it and reports
 * the verdict. isPunchingState is cleared before that chase and again at the end, unless
 * cancellation propagates.
 */
package ru.weltalio.app.features.hr

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.geo.PunchLocation
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.humanized

internal suspend fun punchWithRequest(
    action: String,
    zone: HrGeoPolicy,
    context: Context,
    c: AppContainer,
    meState: MutableState<HrMe?>,
    historyState: MutableState<HrHistory?>,
    reloadTickState: MutableIntState,
    punchErrorState: MutableState<String?>,
    isPunchingState: MutableState<Boolean>,
) {
    // Последняя известная точка берётся, только если политика требует геолокацию.
    val reading = if (zone.required) {
        // A failed location read becomes null, so the punch is still sent without coordinates.
        runCatching { PunchLocation.lastKnown(context, zone.ageLimit) }.getOrNull()
    } else null

    // runCatching also catches CancellationException, which is why the failure branch rethrows it.
    runCatching { HrApi.punch(c.apiClient, action, reading) }
        .onSuccess { resp ->
            meState.value = resp
            // Nulling history and bumping the tick mark earlier data as stale after a successful
            // punch.
            historyState.value = null
            reloadTickState.value++
            // Сразу показываем причину игнорирования или вердикт геопроверки, если фикс не нужен.
            val ignored = resp.ignoredReason()
            val geo = resp.geoResult
            // An ignored reason wins over the geo verdict; if needsFix is true and nothing was
            // ignored, immediate is null and chaseGeo fills the message later.
            val immediate = ignored ?: geo?.let {
                if (it.needsFix) null
                else geoVerdictMessage(it.verdict, it.distanceM, zone.strict)
            }
            punchErrorState.value = immediate
            // Сервер просит уточнить геопозицию — догоняем фикс.
            if (ignored == null && geo?.needsFix == true) {
                // The busy flag drops before the chase, which may wait up to 15 seconds.
                isPunchingState.value = false
                chaseGeo(context, punchErrorState, zone, c)
            }
        }
        .onFailure { e ->
            if (e is CancellationException) throw e
            // После ошибки подтягиваем актуальное состояние смены.
            runCatching { HrApi.me(c.apiClient) }.onSuccess { meState.value = it }
            // On a network failure the punch may have gone through, so a fixed warning is shown; a
            // 422 first tries an outside-zone text from the body, falling back to the humanized
            // error.
            punchErrorState.value = when {
                e is ApiError.NoConnection ||
                    e is ApiError.Network -> "Не удалось подтвердить результат нажатия. Проверьте состояние смены перед повтором."
                e is ApiError.Http && e.status == 422 -> outsideZoneMessage(e.body) ?: e.humanized()
                else -> e.humanized()
            }
        }
    isPunchingState.value = false
}

/**
 * Сервер просит уточнить геопозицию отметки: ждём свежий фикс нужной точности и привязываем его
 * к отметке; итог — подпись вердикта, а без фикса — причина, по которой его нет.
 */
internal suspend fun chaseGeo(context: Context, punchError: MutableState<String?>, zone: HrGeoPolicy, c: AppContainer) {
    // Waits at most 15 000 ms for a fix within the policy's accuracy limit; null means none
    // arrived in time.
    val fix = PunchLocation.awaitFix(context, 15_000L, wantAccuracyM = zone.accuracyLimit)
    if (fix == null) {
        val block = PunchLocation.blockedBy(context)
        // A NONE block with no fix is reported as NO_SIGNAL, so the user is always given a reason.
        punchError.value = geoBlockMessage(if (block == PunchLocation.Block.NONE) PunchLocation.Block.NO_SIGNAL else block)
        return
    }
    runCatching { HrApi.attachGeo(c.apiClient, fix) }
        .onSuccess { punchError.value = geoVerdictMessage(it.verdict, it.distanceM, zone.strict) }
        .onFailure { e ->
            if (e is CancellationException) throw e
            punchError.value = e.humanized()
        }
}
