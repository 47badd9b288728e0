/*
 * Loads the details of one series from series_info and parses the whole JSON object response with
 * Gson into an untyped map. A non-2xx status or any exception is printed and returns an empty map.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiService.getSeriesDetails(serieId: Int, ids: List<Int>, isFromImdb: Boolean = false): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        try {
            val requestBody = mapOf(
                "serie_id" to serieId,
                "ids" to ids,
                "tmdb_state" to isFromImdb
            )
            val json = gson.toJson(requestBody)
            val request = Request.Builder()
                .url("$BASE_URL/series_info")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                // There is no fallback for a missing body here. Gson returns null for a null
                // string, and the cast to a non-null Map then throws, which is caught below as an
                // empty map. Gson decodes JSON numbers in this map as Double.
                gson.fromJson(body, Map::class.java) as Map<String, Any>
            } else {
                println("Failed to get series details: ${response.code} ${response.body?.string()}")
                emptyMap()
            }
        } catch (e: Exception) {
            println("Error getting series details: $e")
            emptyMap()
        }
    }
}
