/*
 * Reports what blocks location access and obtains a single location fix. blockedBy checks
 * permissions and system services in a fixed order. lastKnown picks the most accurate fresh cached
 * location across providers. awaitFix listens to the GPS and network providers until an accurate
 * enough fix arrives. If none does, it falls back to the best fix received, then to lastKnown.
 * Every Location is turned into a Fix through toFix, which records accuracy, age in seconds and
 * the mock flag.
 */
package ru.weltalio.app.core.geo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Геолокация для punch-контура через LocationManager.
 */
object PunchLocation {

    /**
     * accuracyM is 0 when the location had no accuracy. ageS is never negative.
     */
    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracyM: Double,
        val ageS: Double,
        val isMocked: Boolean,
    )

    /**
     * When several conditions hold, blockedBy reports only the first one it checks.
     */
    enum class Block {
        NONE,
        NO_PERMISSION,      // вообще без геолокации
        SERVICES_OFF,       // выключены системные службы геолокации
        COARSE_ONLY,        // точное местоположение не выдано
        NO_SIGNAL,
    }

    private const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    private const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION

    fun permissions(): Array<String> = arrayOf(FINE, COARSE)

    private fun granted(ctx: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    fun hasFine(ctx: Context): Boolean = granted(ctx, FINE)

    fun hasAny(ctx: Context): Boolean = hasFine(ctx) || granted(ctx, COARSE)

    /**
     * Any exception thrown while querying a provider counts as disabled.
     */
    fun servicesEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return runCatching {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    /**
     * The order matters: with coarse permission only and services off, the result is COARSE_ONLY,
     * not SERVICES_OFF.
     */
    fun blockedBy(ctx: Context): Block = when {
        !hasAny(ctx) -> Block.NO_PERMISSION
        !hasFine(ctx) -> Block.COARSE_ONLY
        !servicesEnabled(ctx) -> Block.SERVICES_OFF
        else -> Block.NONE
    }

    /**
     * Age comes from elapsed realtime, so wall-clock changes do not affect it. For example, a
     * difference of 2.5e9 ns gives 2.5 s. Clock skew is clamped to 0.
     */
    private fun age(loc: Location): Double =
        ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1e9).coerceAtLeast(0.0)

    /**
     * On API 31+ the code reads isMock; older versions use isFromMockProvider.
     */
    private fun mocked(loc: Location): Boolean =
        if (Build.VERSION.SDK_INT >= 31) loc.isMock else @Suppress("DEPRECATION") loc.isFromMockProvider

    internal fun toFix(loc: Location): Fix = Fix(
        lat = loc.latitude,
        lon = loc.longitude,
        accuracyM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else 0.0,
        ageS = age(loc),
        isMocked = mocked(loc),
    )

    /**
     * Последний известный фикс, если не старше [maxAgeS]. Выбираем самый
     * точный из свежих.
     */
    fun lastKnown(ctx: Context, maxAgeS: Double): Fix? {
        // Coarse permission alone is enough here, unlike in awaitFix.
        if (!hasAny(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = buildList {
            // The fused provider is queried only on API 31+.
            if (Build.VERSION.SDK_INT >= 31) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }
        // Providers that throw or have no cached location are dropped. Fixes without accuracy rank
        // last, so 50 m beats 120 m and both beat 0. The result is null if no fix is within
        // maxAgeS.
        return providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .map(::toFix)
            .filter { it.ageS <= maxAgeS }
            .minByOrNull { if (it.accuracyM > 0) it.accuracyM else Double.MAX_VALUE }
    }

    /**
     * Разовый фикс в пределах [timeoutMs]. Слушаем провайдеры и отдаём первый
     * достаточно точный, при истечении времени — лучший из пришедших, а если
     * не пришло ничего — последний известный.
     */
    @Suppress("DEPRECATION") // onStatusChanged — нужен для API < 30
    @SuppressLint("MissingPermission")
    suspend fun awaitFix(ctx: Context, timeoutMs: Long, wantAccuracyM: Double): Fix? {
        // Fine permission and enabled services are both required, so a coarse-only grant returns
        // null without listening.
        if (blockedBy(ctx) != Block.NONE) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // Holds the best fix across callbacks so it is still available after the timeout.
        val best = AtomicReference<Fix?>(null)

        // A timeout or a null resume leads to best, then to lastKnown with a freshness limit of
        // timeout seconds plus 10. For example, 15000 ms allows fixes up to 25 s old.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                var listener: LocationListener? = null

                fun stop() {
                    listener?.let { l -> runCatching { lm.removeUpdates(l) } }
                    listener = null
                }

                val l = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        val fix = toFix(location)
                        // The first fix is always kept. A later fix replaces it only if it has
                        // accuracy and the kept one has none or a larger value. For example, 30 m
                        // is replaced by 20 m, but not by 0.
                        best.updateAndGet { prev ->
                            when {
                                prev == null -> fix
                                fix.accuracyM > 0 && (prev.accuracyM <= 0 || fix.accuracyM < prev.accuracyM) -> fix
                                else -> prev
                            }
                        }
                        // Only a fix with known accuracy within wantAccuracyM ends the wait early.
                        // The isActive check stops a second provider's callback from resuming
                        // again.
                        if (fix.accuracyM > 0 && fix.accuracyM <= wantAccuracyM) {
                            stop()
                            if (cont.isActive) cont.resume(fix)
                        }
                    }

                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit

                    @Deprecated("нужен для API < 30")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }
                listener = l

                var active = 0
                // Each enabled provider is registered with a 1 s interval and no minimum distance,
                // and callbacks are delivered on the main looper.
                for (prov in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    val ok = runCatching {
                        if (lm.isProviderEnabled(prov)) {
                            lm.requestLocationUpdates(prov, 1000L, 0f, l, Looper.getMainLooper())
                            true
                        } else false
                    }.getOrDefault(false)
                    if (ok) active++
                }
                // When no provider could be registered, the wait ends at once with null, which
                // falls through to best and then lastKnown.
                if (active == 0) {
                    stop()
                    if (cont.isActive) cont.resume(null)
                }
                // A timeout cancels this block, and cancellation unregisters the listener.
                cont.invokeOnCancellation { stop() }
            }
        } ?: best.get() ?: lastKnown(ctx, maxAgeS = (timeoutMs / 1000.0 + 10))
    }
}
