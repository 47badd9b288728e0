/*
 * Fetches one page of further items for a named category and type by POSTing to more_items,
 * converting each object in the returned JSON array to a map with toMap. A non-2xx status or any
 * exception is printed and returns an empty list, which cannot be told apart from a page with no
 * items.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiService.moreItems(categoryName: String, type: String, ids: List<Int>, page: Int): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val requestBody = mapOf(
                "category_name" to categoryName,
                "type" to type,
                "ids" to ids,
                "page" to page
            )
            val json = gson.toJson(requestBody)
            val request = Request.Builder()
                .url("$BASE_URL/more_items")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body falls back to an empty array, giving an empty list. A body that
                // is not a JSON array throws and is caught below.
                val body = response.body?.string() ?: "[]"
                JSONArray(body).let { jsonArray ->
                    (0 until jsonArray.length()).map { index ->
                        val item = jsonArray[index] as JSONObject
                        item.toMap()
                    }
                }
            } else {
                println("Failed to get more items: ${response.code} ${response.body?.string()}")
                emptyList()
            }
        } catch (e: Exception) {
            println("Error getting more items: $e")
            emptyList()
        }
    }
}
