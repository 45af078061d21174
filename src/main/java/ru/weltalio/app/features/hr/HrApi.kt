package ru.weltalio.app.features.hr

import org.json.JSONObject
import ru.weltalio.app.core.geo.PunchLocation
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/**
 * Обёртки сервиса HR поверх [ApiClient].
 */
object HrApi {
    /** Сводка сотрудника (GET /hr/me/). */
    suspend fun me(client: ApiClient): HrMe {
        val raw = client.sendRaw(Endpoint("/hr/me/"))
        // Only decoding failures become ApiError.Decoding; errors from sendRaw propagate
        // unchanged.
        return try { appJson.decodeFromString(HrMe.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /**
     * Привязка телефона с геоточкой.
     * [fix] опционален — если точку взять не удалось, запрос уходит без геоданных.
     */
    suspend fun attachGeo(client: ApiClient, fix: PunchLocation.Fix?): HrAttach {
        val raw = client.sendRaw(
            Endpoint("/geoattend/attach/", method = HttpMethod.POST, body = jsonBody(JSONObject().geoFields(fix))),
        )
        return try { appJson.decodeFromString(HrAttach.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** JSONObject → источник и поля fix (координаты, точность, возраст, mock) — общий для punch и attach. */
    private fun JSONObject.geoFields(fix: PunchLocation.Fix?): JSONObject {
        put("source", "android")
        // With a null fix only "source" is sent, with no coordinates or mock flag.
        fix?.let {
            put("lat", it.lat)
            put("lon", it.lon)
            put("accuracy_m", it.accuracyM)
            put("age_s", it.ageS)
            put("is_mocked", it.isMocked)
        }
        return this
    }

    /** Отметка (POST /hr/punch/). [action] и [fix] опциональны. */
    suspend fun punch(client: ApiClient, action: String? = null, fix: PunchLocation.Fix? = null): HrMe {
        val body = JSONObject().apply {
            // A null action leaves the key out rather than sending JSON null.
            if (action != null) put("action", action)
            // Inside apply this fills the same object, so the returned value is not needed; action
            // and geo keys never overlap.
            geoFields(fix)
        }
        val raw = client.sendRaw(Endpoint("/hr/punch/", method = HttpMethod.POST, body = jsonBody(body)))
        return try { appJson.decodeFromString(HrMe.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }
}
