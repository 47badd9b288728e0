/*
 * Fetches movie categories the same way as the channel version. It sends a JSON POST of ids,
 * parent categories and the ordering flag to movie_categories. Each array element's id is mapped
 * to a JSON string of its name and image_url. It runs on the IO dispatcher and logs nothing on
 * success. Any failure, HTTP or parsing, including one element missing id, name or image_url, is
 * logged and returns an empty map instead of throwing.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

// Get movie categories
suspend fun ApiService.getMovieCategories(
    ids: List<Int>,
    parentCategories: List<String>,
    customOrder: Boolean
): Map<String, String> {
    return withContext(Dispatchers.IO) {
        try {
            val params = mapOf(
                "ids" to ids,
                "app" to "sonic",
                "parentCategories" to parentCategories,
                "customOrder" to customOrder
            )
            val jsonBody = gson.toJson(params)

            val request = Request.Builder()
                .url("$BASE_URL/movie_categories")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBody)
                val categoriesMap = mutableMapOf<String, String>()
                
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val id = jsonObject.getString("id")
                    val categoryData = mapOf(
                        "name" to jsonObject.getString("name"),
                        "image_url" to jsonObject.getString("image_url")
                    )
                    // Duplicate ids keep only the last element's data.
                    categoriesMap[id] = gson.toJson(categoryData)
                }
                categoriesMap
            } else {
                // The body is read only here on failure, so the log shows the server's error text.
                println("Failed to get movie categories: ${response.code} ${response.body?.string()}")
                emptyMap()
            }
        } catch (e: Exception) {
            println("Error getting movie categories: $e")
            emptyMap()
        }
    }
}
