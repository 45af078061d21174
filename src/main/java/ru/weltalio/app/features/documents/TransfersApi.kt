/*
 * Wraps the transfer document endpoints: list, detail and transition each send a request through
 * ApiClient.sendRaw, decode the raw body with appJson and rethrow any decoding failure as
 * ApiError.Decoding. nextStep maps a transfer state to an action name that matches the path
 * segment transition appends.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.decodeFromString
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson

object TransfersApi {

    suspend fun list(client: ApiClient, page: Int, search: String?): DocPage<TransferDTO> {
        // Page size is fixed at 30, and a null or blank search is left out, so a search of "  "
        // sends only page and page_size.
        val query = buildList {
            add("page" to page.toString())
            add("page_size" to "30")
            if (!search.isNullOrBlank()) add("search" to search)
        }
        // Only decoding is wrapped; any exception from sendRaw itself reaches the caller
        // unchanged.
        val body = client.sendRaw(Endpoint("/documents/transfers/", query = query))
        return try {
            appJson.decodeFromString<DocPage<TransferDTO>>(body)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun detail(client: ApiClient, id: Int): TransferDTO {
        val body = client.sendRaw(Endpoint("/documents/transfers/$id/"))
        return try {
            appJson.decodeFromString<TransferDTO>(body)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun transition(client: ApiClient, id: Int, path: String): TransferDTO {
        // The POST carries no body, and the response is decoded as the updated transfer.
        val body = client.sendRaw(Endpoint("/documents/transfers/$id/$path/", method = HttpMethod.POST))
        return try {
            appJson.decodeFromString<TransferDTO>(body)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Следующий переход для данного состояния и его метка; null, если перехода нет. */
    fun nextStep(state: String): Pair<String, String>? = when (state) {
        "need_transfer" -> "start_collecting" to "Начать сборку"
        "collecting" -> "mark_ready_to_dispatch" to "Готово к отправке"
        "awaiting_dispatch" -> "dispatch" to "Отправить"
        "in_transit" -> "receive" to "Принять на складе"
        else -> null
    }
}
