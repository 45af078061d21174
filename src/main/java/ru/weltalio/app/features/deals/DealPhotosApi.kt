/*
 * Wraps the three photo calls for one deal (list, upload and delete) on a shared ApiClient. Each
 * call builds an Endpoint under /documents/deals/{dealId}/photos/, sends it with sendRaw, decodes
 * the raw body as DealPhotosResponse with appJson and returns its photos. Exceptions from decoding
 * are rewrapped as ApiError.Decoding. Errors from sendRaw are thrown outside the try and reach the
 * caller as they are. No state is kept between calls.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.multipartBody

/**
 * API фото сделки. upload/delete отдают полный актуальный список,
 * клиент берёт его как есть.
 */
object DealPhotosApi {

    /** GET /documents/deals/{id}/photos/ — фото сделки. */
    suspend fun list(client: ApiClient, dealId: Int): List<DealPhoto> {
        val raw = client.sendRaw(Endpoint("/documents/deals/$dealId/photos/"))
        return try {
            // If the body has no "photos" key, DealPhotosResponse falls back to its default and
            // the result is an empty list, not an error.
            appJson.decodeFromString(DealPhotosResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }.photos
    }

    /** POST multipart «file» — загрузка фото (JPEG); сервер отдаёт полный список. */
    suspend fun upload(
        client: ApiClient,
        dealId: Int,
        jpegBytes: ByteArray,
    ): List<DealPhoto> {
        val endpoint = Endpoint(
            path = "/documents/deals/$dealId/photos/",
            method = HttpMethod.POST,
            body = multipartBody(
                fields = emptyMap(),
                fileField = "file",
                fileName = "deal.jpg",
                fileMime = "image/jpeg",
                fileBytes = jpegBytes,
            ),
        )
        val raw = client.sendRaw(endpoint)
        return try {
            appJson.decodeFromString(DealPhotosResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }.photos
    }

    /** DELETE /documents/deals/{id}/photos/{name}/ — удалить фото; полный список назад. */
    suspend fun delete(client: ApiClient, dealId: Int, name: String): List<DealPhoto> {
        val endpoint = Endpoint(
            path = "/documents/deals/$dealId/photos/$name/",
            method = HttpMethod.DELETE,
        )
        val raw = client.sendRaw(endpoint)
        return try {
            appJson.decodeFromString(DealPhotosResponse.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }.photos
    }
}
