package ru.weltalio.app.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Проверка обновлений: сверяет versionCode из version.json на сайте с текущей сборкой.
 * Любая ошибка сети → null (молча, не мешает).
 */
object UpdateChecker {
    /** Системное свойство `weltalio.downloadsUrl` направляет проверку на другой адрес. */
    private val CHANNEL = System.getProperty("weltalio.downloadsUrl") ?: "https://downloads.example/downloads"
    private val VERSION_URL = "$CHANNEL/version.json"
    val APK_URL = "$CHANNEL/app.apk"

    data class Available(val versionName: String, val notes: String, val url: String)

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** null → обновления нет (или сеть/контент недоступны). */
    suspend fun check(): Available? = withContext(Dispatchers.IO) {
        runCatching {
            // A non-2xx reply returns null from check directly; a missing body becomes "", which
            // JSONObject rejects, so runCatching yields null too.
            val json = http.newCall(Request.Builder().url(VERSION_URL).build())
                .execute().use { resp -> if (!resp.isSuccessful) return@withContext null; resp.body?.string() }
                ?: ""
            val o = JSONObject(json)
            // A missing versionCode reads as 0, never above 129, so no update is offered.
            val remote = o.optInt("versionCode", 0)
            // 129 — versionCode текущей сборки
            if (remote > 129) {
                // A missing or blank url falls back to APK_URL.
                Available(o.optString("versionName", ""), o.optString("notes", ""), o.optString("url", "").ifBlank { APK_URL })
            } else null
        }.getOrNull()
    }
}
