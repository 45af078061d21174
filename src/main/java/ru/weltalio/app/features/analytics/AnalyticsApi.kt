/*
 * Fetches analytics data: each function sends one Endpoint through ApiClient.sendRaw, decodes the
 * returned string with appJson into its DTO, and wraps any decoding exception in
 * ApiError.Decoding. Only the decoding sits inside try, so failures raised by sendRaw reach the
 * caller unwrapped.
 */
package ru.weltalio.app.features.analytics

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

object AnalyticsApi {
  suspend fun overview(client: ApiClient): MoneyOverviewDTO {
    val raw = client.sendRaw(Endpoint("/analytics/money/overview/"))
    return try {
      appJson.decodeFromString(
        MoneyOverviewDTO.serializer(),
        raw
      )
    } catch (e: Exception) {
      throw ApiError.Decoding(e)
    }
  }

  suspend fun summary(client: ApiClient): SummaryDTO {
    val raw = client.sendRaw(Endpoint("/analytics/summary/"))
    return try {
      appJson.decodeFromString(
        SummaryDTO.serializer(),
        raw
      )
    } catch (e: Exception) {
      throw ApiError.Decoding(e)
    }
  }

  suspend fun channels(
    client: ApiClient,
    start: String?,
    end: String?,
  ): ChannelsDTO {
    // A null start or end adds no pair, so with both null the query list stays empty; when both
    // are set, start comes before end.
    val q = mutableListOf<Pair<String, String>>()
    
    start?.let { q.add("start" to it) }
    end?.let { q.add("end" to it) }
    
    val raw = client.sendRaw(Endpoint("/analytics/money/channels/", query = q))
    return try {
      appJson.decodeFromString(
        ChannelsDTO.serializer(),
        raw
      )
    } catch (e: Exception) {
      throw ApiError.Decoding(e)
    }
  }

  suspend fun cashDay(client: ApiClient, from: String?, to: String?): CashDayDTO {
    // As in channels, a null bound is left out of the query.
    val q: List<Pair<String, String?>> = listOf("from" to from, "to" to to)
    // mapNotNull drops each pair whose value is null: with from set and to null, only the from
    // pair is sent.
    val raw = client.sendRaw(Endpoint("/analytics/money/cash-day/", query = q.mapNotNull { (k, v) -> v?.let { k to it } }))
    return try {
      appJson.decodeFromString(
        CashDayDTO.serializer(),
        raw
      )
    } catch (e: Exception) {
      throw ApiError.Decoding(e)
    }
  }
}
