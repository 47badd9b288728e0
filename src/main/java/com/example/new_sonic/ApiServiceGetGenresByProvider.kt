/*
 * Fetches the genres for one watch provider by POSTing it as a form field, not JSON, to
 * get_genres_by_provider. It returns the decoded JSON object as a map, or an empty map on any
 * failure.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

suspend fun ApiService.getGenresByProvider(
    watchProvider: String
): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("watch_provider", watchProvider)
                .build()

            val request = Request.Builder()
                .url("$BASE_URL/get_genres_by_provider")
                .post(formBody)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "{}"
                // Gson decodes into untyped maps, lists, strings and Doubles, so numeric values
                // arrive as Double. A null body decodes from "{}" to an empty map.
                gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
            } else {
                println("Failed to fetch genres: ${response.code} ${response.body?.string()}")
                emptyMap()
            }
        } catch (e: Exception) {
            println("Error fetching genres by provider: $e")
            emptyMap()
        }
    }
}
