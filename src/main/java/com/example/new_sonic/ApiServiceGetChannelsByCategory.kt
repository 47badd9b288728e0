/*
 * Fetches the channels of one category by POSTing category_id, ids, username and password as JSON
 * to the channels_by_category endpoint on the IO dispatcher. Each object in the returned JSON
 * array is turned into one result map with toMap, in server order. Every failure, HTTP or parsing,
 * is logged and collapses to an empty list, so callers cannot tell an error from a category with
 * no channels.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Get channels by category
suspend fun ApiService.getChannelsByCategory(
    categoryId: Int,
    ids: List<Int>,
    username: String,
    password: String,
    url: Int? = null
): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            // Create a mutable map for the parameters
            val params = mutableMapOf<String, Any>(
                "category_id" to categoryId,
                "ids" to ids,
                "username" to username,
                "password" to password
            )
            
            // Add the url parameter only when it is provided
            url?.let {
                // When url is null the key is left out of the JSON entirely rather than sent as
                // null.
                params["url"] = it
            }
            
            val jsonBody = gson.toJson(params)
            val request = Request.Builder()
                .url("$BASE_URL/channels_by_category")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBody)
                (0 until jsonArray.length()).map { 
                    // An element that is not a JSON object makes this cast throw, and the catch
                    // then discards the whole list.
                    jsonArray.get(it) as JSONObject 
                }.map { jsonObject ->
                    jsonObject.toMap()
                }
            } else {
                println("Failed to get channels by category: ${response.code} ${response.body?.string()}")
                emptyList()
            }
        } catch (e: Exception) {
            println("Error getting channels by category: $e")
            emptyList()
        }
    }
}
