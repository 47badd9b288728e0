/*
 * Fetches channel categories on the IO dispatcher by POSTing the ids, parent categories and
 * ordering flag as JSON to the channels_categories endpoint. Each element of the returned JSON
 * array becomes one map entry, keyed by its id, whose value is a small JSON string holding its
 * name and image_url. Unlike the sibling fetchers, any failure is logged and then rethrown, so
 * callers must handle exceptions. Failures include a non-2xx status, a malformed array or a
 * missing key.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import java.io.IOException

// Get channel categories
suspend fun ApiService.getChannelCategories(
    ids: List<Int>,
    parentCategories: List<String>,
    customOrder: Boolean
): Map<String, String> {
    return withContext(Dispatchers.IO) {
        try {
            println("Requesting channel categories with:")
            println("IDs: ${ids.joinToString(", ")}")
            println("Parent Categories: ${parentCategories.joinToString(", ")}")
            println("Custom Order: $customOrder")
            
            val params = mapOf(
                "ids" to ids,
                "app" to "sonic",
                "parentCategories" to parentCategories,
                "customOrder" to customOrder
            )
            val jsonBody = gson.toJson(params)
            println("Request Body: $jsonBody")

            val request = Request.Builder()
                .url("$BASE_URL/channels_categories")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            // The body is read before the status check so the error message can include it. A null
            // body becomes an empty array, which yields an empty map.
            val responseBody = response.body?.string() ?: "[]"
            println("Raw Response: $responseBody")

            if (response.isSuccessful) {
                val jsonArray = JSONArray(responseBody)
                val categoriesMap = mutableMapOf<String, String>()
                
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val id = jsonObject.getString("id")
                    val categoryData = mapOf(
                        "name" to jsonObject.getString("name"),
                        "image_url" to jsonObject.getString("image_url")
                    )
                    // A repeated id overwrites the earlier entry. For example,
                    // {"id":"7","name":"News","image_url":"u"} stores "7" ->
                    // {"name":"News","image_url":"u"}.
                    categoriesMap[id] = gson.toJson(categoryData)
                }
                println("Successfully parsed ${categoriesMap.size} categories")
                categoriesMap
            } else {
                val error = "Failed to get channel categories: ${response.code} $responseBody"
                println(error)
                // This is thrown inside the try, so the catch below logs it again with a stack
                // trace before passing it on.
                throw IOException(error)
            }
        } catch (e: Exception) {
            println("Error getting channel categories:")
            e.printStackTrace()
            throw e
        }
    }
}
