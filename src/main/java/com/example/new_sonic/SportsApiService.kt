/*
 * Wraps an OkHttp client and Gson in suspend calls to the sports API. Every GET goes through one
 * generic helper: it builds the URL from baseUrl and a path, adds only non-null query parameters,
 * runs on Dispatchers.IO and turns any exception or non-2xx answer into a failed Result. The live
 * channels instead use a POST with a JSON body and return the parsed list directly.
 */
package com.example.new_sonic

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The sports (Diwan) API: matches with their filters and pages, highlights, news, standings,
 * seasons and leagues, each answered as a Result; and the Diwan live channels, a channel category
 * of the user's stream account.
 */
class SportsApiService(private val baseUrl: String, private val client: OkHttpClient, private val gson: Gson) {
    companion object {
        /**
         * Reuses ApiService's shared client, so sports calls use the same connection pool.
         */
        fun create() = SportsApiService(
            serverAddress("https://api.media-portal.example/sports"),
            ApiService.sharedClient,
            Gson()
        )
    }

    /**
     * inline and reified let TypeToken<T> capture the full target type, including its type
     * arguments, for Gson. A null value drops its parameter: ("page" to null) adds nothing, and
     * ("page" to 2) adds page=2.
     */
    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$baseUrl/$path".toHttpUrl().newBuilder().apply {
                query.forEach { (name, value) -> if (value != null) addQueryParameter(name, value.toString()) }
            }.build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                gson.fromJson<T>(response.body?.string(), object : TypeToken<T>() {}.type)
            }
        }
    }

    suspend fun getMatches(): Result<MatchesResponse> = get("matches")

    /**
     * Null filters are left out, so getFilteredMatches(null, null, null, 1) asks for
     * matches?page=1.
     */
    suspend fun getFilteredMatches(season: String?, league: String?, team: String?, page: Int): Result<MatchesResponse> =
        get("matches", "season" to season, "league" to league, "team" to team, "page" to page)

    suspend fun getHighlights(): Result<HighlightsResponse> = get("highlights")

    suspend fun getActualities(page: Int?, limit: Int): Result<ActualityResponse> = get("actualities", "page" to page, "limit" to limit)

    suspend fun getStandings(): Result<StandingsResponse> = get("standings")

    suspend fun getSeasons(): Result<SeasonsResponse> = get("seasons")

    suspend fun getLeagues(): Result<LeaguesResponse> = get("leagues")

    // The channels of the Diwan live category, as the channel lists are asked for.
    suspend fun getDiwanLive(username: String?, password: String?, categoryId: Int): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        val body = gson.toJson(mapOf("category_id" to categoryId, "username" to username, "password" to password))
        val request = Request.Builder().url(serverAddress("https://203.0.113.10/channels_by_category"))
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // Unlike get, this call does not wrap failures in a Result, so network and parse errors
        // reach the caller. An answer that parses to null gives an empty list.
        client.newCall(request).execute().use { response ->
            gson.fromJson(response.body?.string(), object : TypeToken<List<Map<String, Any?>>>() {}.type) ?: emptyList()
        }
    }
}

data class LeagueInfo(
    val _id: String,
    val name: String
)
