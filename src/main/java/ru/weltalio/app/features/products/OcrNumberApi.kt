/*
 * Starts a number recognition task for a product photo on the server and polls until the task
 * settles. start sends the photo id and returns the task id that result and waitForResult query;
 * both wrap any response decoding error in ApiError.Decoding.
 */
package ru.weltalio.app.features.products

import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

object OcrNumberApi {
    suspend fun start(client: ApiClient, productId: Int, photoId: Int): String {
        val raw = client.sendRaw(
            Endpoint(
                path = "/products/$productId/recognize-number/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("photo", photoId)),
            )
        )
        return try {
            appJson.decodeFromString(OcrTaskResponse.serializer(), raw).taskId
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun result(client: ApiClient, taskId: String): OcrResult {
        val raw = client.sendRaw(
            Endpoint(path = "/products/recognize-number-result/", query = listOf("task" to taskId))
        )
        return try {
            appJson.decodeFromString(OcrResult.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun waitForResult(client: ApiClient, taskId: String, timeoutSeconds: Int = 60): OcrResult {
        // Each pass costs one request plus a one-second pause, so 60 allows at most 60 polls; a
        // zero or negative value goes straight to the failure result.
        repeat(timeoutSeconds) {
            val r = result(client, taskId)
            // Because "unknown" is OcrResult's default, a response without a status also ends
            // polling.
            if (r.status == "done" || r.status == "failed" || r.status == "unknown") return r
            delay(1000)
        }
        return OcrResult(status = "failed", error = "Распознавание затянулось — попробуйте ещё раз")
    }
}
