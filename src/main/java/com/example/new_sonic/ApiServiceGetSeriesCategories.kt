/*
 * Requests series categories from series_categories, sending the ids, parent categories, ordering
 * flag and a fixed app value as JSON, and reshapes the returned array into a map keyed by category
 * id. Each value is itself a JSON string holding only name and image_url, so consumers must parse
 * it again. A non-2xx status or any exception is printed and gives an empty map.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

suspend fun ApiService.getSeriesCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean): Map<String, String> {
    return withContext(Dispatchers.IO) {
        try {
            val requestBody = mapOf(
                "ids" to ids,
                "app" to "sonic",
                "parentCategories" to parentCategories,
                "customOrder" to customOrder
            )
            val json = gson.toJson(requestBody)
            val request = Request.Builder()
                .url("$BASE_URL/series_categories")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(body)
                val categoryMap = mutableMapOf<String, String>()
                
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    // getString throws if id, name or image_url is missing or null, which aborts
                    // the loop and returns an empty map rather than a partial one.
                    val categoryId = item.getString("id")
                    val categoryData = mapOf(
                        "name" to item.getString("name"),
                        "image_url" to item.getString("image_url")
                    )
                    // mutableMapOf keeps insertion order, so server order is preserved; a repeated
                    // id keeps its first position but takes the later value.
                    categoryMap[categoryId] = gson.toJson(categoryData)
                }
                
                categoryMap
            } else {
                println("Failed to get series categories: ${response.code} ${response.body?.string()}")
                emptyMap()
            }
        } catch (e: Exception) {
            println("Error getting series categories: $e")
            emptyMap()
        }
    }
}
