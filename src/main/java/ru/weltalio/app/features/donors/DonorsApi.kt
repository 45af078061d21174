/*
 * Wraps the donor REST endpoints. Each function builds an Endpoint, sends it through the caller's
 * ApiClient with sendRaw, and decodes the raw response text with appJson into a DTO. Any exception
 * thrown while decoding is rethrown as ApiError.Decoding, so callers can tell a malformed body
 * apart from failures raised by sendRaw itself. The object holds no state, and the client is
 * passed into every call.
 */
package ru.weltalio.app.features.donors

import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody

object DonorsApi {

    suspend fun list(
        client: ApiClient,
        page: Int,
        search: String?,
        status: String?,
    ): PaginatedDonors {
        // The page size is fixed at 50. A search that is blank after trimming, or a status that is
        // empty or "all", is left out of the query; for example, status "all" sends only page and
        // page_size.
        val query = buildList {
            add("page" to page.toString())
            add("page_size" to "50")
            search?.trim()?.takeIf { it.isNotEmpty() }?.let { add("search" to it) }
            status?.takeIf { it.isNotEmpty() && it != "all" }?.let { add("status" to it) }
        }
        val raw = client.sendRaw(Endpoint(path = "/donors/", query = query))
        return try {
            appJson.decodeFromString<PaginatedDonors>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun detail(client: ApiClient, id: Int): DonorDetail {
        val raw = client.sendRaw(Endpoint(path = "/donors/$id/"))
        return try {
            appJson.decodeFromString<DonorDetail>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun uploadPhoto(client: ApiClient, donorId: Int, jpegBytes: ByteArray): DonorPhotoDTO {
        // The donor id goes as a plain form field next to the JPEG bytes, which are sent under
        // "image" with a fixed file name.
        val body = multipartBody(
            fields = mapOf("donor" to donorId.toString()),
            fileField = "image",
            fileName = "photo.jpg",
            fileMime = "image/jpeg",
            fileBytes = jpegBytes,
        )
        val raw = client.sendRaw(Endpoint(path = "/donors/photos/", method = HttpMethod.POST, body = body))
        return try {
            appJson.decodeFromString<DonorPhotoDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * The response body is ignored, so only errors raised by sendRaw reach the caller.
     */
    suspend fun deletePhoto(client: ApiClient, photoId: Int) {
        client.sendRaw(Endpoint(path = "/donors/photos/$photoId/", method = HttpMethod.DELETE))
    }

    /**
     * The payload is sent as JSON with PATCH, and the reply is decoded as the donor's detail.
     */
    suspend fun update(client: ApiClient, id: Int, payload: JSONObject): DonorDetail {
        val raw = client.sendRaw(
            Endpoint(path = "/donors/$id/", method = HttpMethod.PATCH, body = jsonBody(payload)),
        )
        return try {
            appJson.decodeFromString<DonorDetail>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Creation posts to the list path rather than to a per-id path.
     */
    suspend fun create(client: ApiClient, payload: JSONObject): DonorDetail {
        val raw = client.sendRaw(
            Endpoint(path = "/donors/", method = HttpMethod.POST, body = jsonBody(payload)),
        )
        return try {
            appJson.decodeFromString<DonorDetail>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
