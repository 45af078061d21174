/*
 * Keeps the access and refresh tokens in private SharedPreferences, reading them on each property
 * access and writing asynchronously with apply. save and clear change both keys in one edit, so
 * the pair is stored or removed together. The companion reads a JWT's exp claim without checking
 * its signature.
 */
package ru.weltalio.app.core.net

import android.content.Context
import android.util.Base64
import org.json.JSONObject

class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("weltalio.auth", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()

    fun save(tokens: AuthTokens) {
        prefs.edit()
            .putString(KEY_ACCESS, tokens.access)
            .putString(KEY_REFRESH, tokens.refresh)
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    companion object {
        private const val KEY_ACCESS = "auth.access"
        private const val KEY_REFRESH = "auth.refresh"

        /** exp (unix, сек) из payload JWT, в миллисекундах. */
        fun expirationMillis(jwt: String): Long? {
            val parts = jwt.split(".")
            // A token with no dot has no payload segment.
            if (parts.size < 2) return null
            return try {
                val payload = String(
                    Base64.decode(
                        parts[1],
                        Base64.URL_SAFE or
                            Base64.NO_WRAP or
                            Base64.NO_PADDING
                    ),
                    Charsets.UTF_8
                )
                val json = JSONObject(payload)
                // exp 1700000000.5 becomes 1700000000500; getDouble accepts fractional seconds.
                if (json.has("exp")) (json.getDouble("exp") * 1000).toLong() else null
            } catch (_: Exception) {
                // Bad Base64, non-JSON payloads or a non-numeric exp all return null.
                null
            }
        }
    }
}
