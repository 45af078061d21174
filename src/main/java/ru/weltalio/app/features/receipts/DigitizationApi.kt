/*
 * Reads and partially updates the digitization record of one receipt at a single endpoint,
 * decoding responses into Digitization through appJson. load treats a missing or broken body as no
 * record and returns null, while patch sends only the fields it is given and raises
 * ApiError.Decoding on a bad response. The stages list pairs each stage key with its Russian
 * display label.
 */
package ru.weltalio.app.features.receipts

import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/** GET/PATCH этапа оцифровки списания. */
object DigitizationApi {

    /** Этапы оцифровки: ключ → подпись. */
    val stages: List<Pair<String, String>> = listOf(
        "photo" to "На фото",
        "digit" to "На оцифровке",
        "pricing" to "На проценке",
        "avito" to "Проведён на Авито",
    )

    /** Пустой ответ, «null» или неразбираемое тело → null. */
    suspend fun load(client: ApiClient, receiptId: Int): Digitization? {
        val ep = Endpoint("/documents/receipts/$receiptId/digitization/")
        val body = client.sendRaw(ep)
        // A body of whitespace or "null" with surrounding spaces still counts as no record, and
        // runCatching turns any decode error into null instead of an exception.
        return if (body.isBlank() || body.trim() == "null") null
        else runCatching { appJson.decodeFromString(Digitization.serializer(), body) }
            .getOrNull()
    }

    /** Точечный PATCH: отправляются только переданные поля.
     *  Возвращает актуальное состояние оцифровки. */
    suspend fun patch(
        client: ApiClient,
        receiptId: Int,
        stage: String? = null,
        worker: Int? = null,
        done: Boolean? = null,
        deadline: String? = null,
        manualBalls: Int? = null,
        comment: String? = null,
    ): Digitization {
        // A null argument is left out rather than sent as JSON null, so patch(client, 5, stage =
        // "digit") sends just {"stage":"digit"}.
        val body = JSONObject().apply {
            if (stage != null) put("stage", stage)
            if (worker != null) put("worker", worker)
            if (done != null) put("done", done)
            if (deadline != null) put("deadline", deadline)
            // The Kotlin name manualBalls is sent under the snake_case key manual_balls.
            if (manualBalls != null) put("manual_balls", manualBalls)
            if (comment != null) put("comment", comment)
        }
        val ep = Endpoint(
            "/documents/receipts/$receiptId/digitization/",
            HttpMethod.PATCH,
            body = jsonBody(body),
        )
        val raw = client.sendRaw(ep)
        // Unlike load, a decode failure here is not swallowed: it is rethrown as ApiError.Decoding
        // carrying the cause.
        return try {
            appJson.decodeFromString(Digitization.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
