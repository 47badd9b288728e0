/*
 * Fetches the series in one category by POSTing a JSON body to series_by_category on the IO
 * dispatcher, then turns each element of the returned JSON array into a map with toMap. A non-2xx
 * status or any exception is printed and yields an empty list, so an empty category and a failure
 * look the same to callers.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiService.getSeriesByCategory(categoryId: Int, ids: List<Int>, url: Int?): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val requestBody = mutableMapOf<String, Any>(
                "category_id" to categoryId,
                "ids" to ids
            )
            // The url key is added only when url is non-null, so a null omits the key rather than
            // sending a JSON null.
            url?.let { requestBody["url"] = it }
            
            val json = gson.toJson(requestBody)
            val request = Request.Builder()
                .url("$BASE_URL/series_by_category")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: "[]"
                JSONArray(body).let { jsonArray ->
                    (0 until jsonArray.length()).map { index ->
                        val item = jsonArray[index] as JSONObject
                        item.toMap()
                    }
                }
            } else {
                println("Failed to get series by category: ${response.code} ${response.body?.string()}")
                emptyList()
            }
        } catch (e: Exception) {
            println("Error getting series by category: $e")
            emptyList()
        }
    }
}
