/*
 * Fetches HR attendance from one endpoint, either for all employees or, with a user parameter, for
 * one employee, and decodes each raw body with the shared appJson. Decoding failures are rethrown
 * as ApiError.Decoding, while errors from sendRaw itself are not wrapped.
 */
package ru.weltalio.app.features.hr

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * HR · табель: board (все сотрудники) и user_days (один сотрудник).
 */
object AttendanceApi {
    suspend fun board(client: ApiClient, from: String, to: String): HrBoard {
        val raw = client.sendRaw(Endpoint("/hr/attendance/", query = listOf("from" to from, "to" to to)))
        return try {
            appJson.decodeFromString(HrBoard.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun userDays(client: ApiClient, user: Int, from: String, to: String): List<HrUserDay> {
        val raw = client.sendRaw(
            Endpoint(
                "/hr/attendance/",
                query = listOf("user" to user.toString(), "from" to from, "to" to to),
            ),
        )
        val response = try {
            appJson.decodeFromString(HrUserDaysResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        // The per-user response arrives wrapped, so only its days list is returned.
        return response.days
    }
}
