/*
 * Posts a chat message as a form-encoded field to the chat endpoint and returns the JSON reply as
 * a map. Unlike the other calls, a failure does not come back empty. It returns a map with an
 * error key, holding fixed text for a bad status or the exception text otherwise.
 */
package com.example.new_sonic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

suspend fun ApiService.sendMessage(message: String): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("message", message)
                .build()
            
            val request = Request.Builder()
                .url("$BASE_URL/chat")
                .post(formBody)
                .build()
            
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: "{}"
                gson.fromJson(body, Map::class.java) as Map<String, Any>
            } else {
                println("Failed to send message: ${response.code} ${response.body?.string()}")
                mapOf("error" to "Failed to send message")
            }
        } catch (e: Exception) {
            println("Error sending message: $e")
            mapOf("error" to e.toString())
        }
    }
}
