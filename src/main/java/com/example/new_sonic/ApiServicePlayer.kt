/*
 * Fetches channel, series and movie lists and programme-guide (EPG) listings by POSTing JSON that
 * carries the credentials saved in "AppPrefs", then turns the JSON replies into ChannelItem and
 * EpgItem lists. Each public suspend function builds its request body first, runs the blocking
 * OkHttp call on Dispatchers.IO, and passes the body text to a private parser. Any thrown
 * exception or non-2xx status ends as an empty list rather than an error for the caller. The map
 * extensions at the end turn loosely typed maps into ChannelItem, CategoryItem and MovieItem,
 * filling missing fields with defaults.
 */
package com.example.new_sonic

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiServicePlayer {
    /**
     * The type string picks the endpoint, and an unrecognised type returns an empty list before
     * any network call. Only categoryId and the stored preferences go into the request body.
     */
    suspend fun getItemsByCategory(type: String, categoryId: Int, channelIds: List<Int>, context: Context): List<ChannelItem> {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val username = prefs.getString("username", null)
        val password = prefs.getString("password", null)
        val selectedUrlId = prefs.getInt("selected_url_id", -1)

        // No request is made when either credential is missing or empty. A missing selected_url_id
        // is sent as -1.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return emptyList()

        // Configures the URL explicitly based on the type of content requested.
        val url = when (type) {
            "channels" -> "https://203.0.113.10/channels_by_category"
            "series" -> "https://api-url.example/get_series"
            "movies" -> "https://203.0.113.10/channels_by_category"
            else -> return emptyList()
        }

        return try {
            // JSONObject.quote wraps each credential in quotes and escapes it, so a password a"b
            // is sent as "a\"b". The numeric fields go in unquoted.
            val jsonBody = """
            {
                "category_id": $categoryId,
                "username": ${JSONObject.quote(username)},
                "password": ${JSONObject.quote(password)},
                "url": $selectedUrlId
            }
        """.trimIndent()

            withContext(Dispatchers.IO) {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(serverAddress(url))
                    .post(RequestBody.create("application/json".toMediaType(), jsonBody))
                    .build()

                // use closes the response even when parsing throws. Such an exception reaches the
                // outer catch, so the caller gets an empty list.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val jsonResponse = response.body?.string()
                        parseItemsJson(jsonResponse)
                    } else {
                        emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * The reply must be a top-level JSON array. An object reply makes the JSONArray constructor
     * throw. If any element is not an object, getJSONObject throws and the whole list is lost, not
     * just that entry. A missing id becomes -1 and a missing source_url becomes an empty string.
     */
    private fun parseItemsJson(json: String?): List<ChannelItem> {
        if (json.isNullOrEmpty()) return emptyList()

        val jsonArray = JSONArray(json)
        return List(jsonArray.length()) { index ->
            val obj = jsonArray.getJSONObject(index)
            ChannelItem(
                id = obj.optInt("id", -1),  // Usa "-1" se o ID estiver ausente
                displayName = obj.optString("displayName", "Unknown"),
                icon = obj.optString("icon", null),
                sourceUrl = obj.optString("source_url", "")  // Inclui o sourceUrl
            )
        }
    }

    /**
     * Unlike getItemsByCategory, this does not check the credentials first. A null from
     * preferences becomes the text "null" through toString() and is sent as that string.
     */
    suspend fun getChannelEpg(channelId: Int, context: Context): List<EpgItem> {
        return try {
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val username = prefs.getString("username", null)
            val password = prefs.getString("password", null)

            val apiUrl = "https://203.0.113.10/get_epg"
            val jsonBody = """
                {
                    "channel_id": $channelId,
                    "username": ${JSONObject.quote(username.toString())},
                    "password": ${JSONObject.quote(password.toString())}
                }
            """.trimIndent()

            withContext(Dispatchers.IO) {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(serverAddress(apiUrl))
                    .post(RequestBody.create("application/json".toMediaType(), jsonBody))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A null body falls back to "{}", which has no "epg" key and so yields an
                        // empty list.
                        val json = JSONObject(response.body?.string() ?: "{}")
                        parseEpgJson(json)
                    } else {
                        emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    private fun parseEpgJson(json: JSONObject): List<EpgItem> {
        val epgList = mutableListOf<EpgItem>()

        // Both formatters are created on each call, so no SimpleDateFormat instance is shared
        // between threads. Both use the device's default locale.
        val inputDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputTimeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()) // Time: HH:mm

        val epgArray = json.optJSONArray("epg") ?: JSONArray()
        for (i in 0 until epgArray.length()) {
            val epgEntry = epgArray.getJSONObject(i)
            val startTimeRaw = epgEntry.optString("start", "").trim()
            val endTimeRaw = epgEntry.optString("end", "").trim()

            // A blank or unparseable time becomes null instead of failing the entry. The entry is
            // still added, with "--:--" as its display time.
            val startTime: Date? = try {
                if (startTimeRaw.isNotEmpty()) inputDateFormat.parse(startTimeRaw) else null
            } catch (_: Exception) { null }

            val endTime: Date? = try {
                if (endTimeRaw.isNotEmpty()) inputDateFormat.parse(endTimeRaw) else null
            } catch (_: Exception) { null }

            val programName = epgEntry.optString("title", "Unknown Title")
            val description = epgEntry.optString("description", "No description")
            // A parsed start such as yyyy-MM-dd 21:30:00 shows as "21:30". startDate and endDate
            // keep the full Date for callers that need more than the display text.
            val formattedStartTime = startTime?.let { outputTimeFormat.format(it) } ?: "--:--"
            val formattedEndTime = endTime?.let { outputTimeFormat.format(it) } ?: "--:--"

            epgList.add(
                EpgItem(
                    title = programName,
                    description = description,
                    start = formattedStartTime,
                    end = formattedEndTime,
                    startDate = startTime,
                    endDate = endTime
                )
            )
        }
        return epgList
    }
}

/**
 * A numeric id is truncated, so 3.9 becomes 3. A numeric string such as "12" is parsed to 12.
 * Anything else becomes 0, which differs from the -1 default in parseItemsJson.
 */
fun Map<String, Any>.toChannelItem(): ChannelItem {
        return ChannelItem(
            id = when (val idValue = this["id"]) {
                is Number -> idValue.toInt() // Converte Double ou Int para Int
                is String -> idValue.toIntOrNull() ?: 0 // Converte String para Int, padrão 0 se falhar
                else -> 0 // Valor padrão se for nulo ou outro tipo
            },
            displayName = this["displayName"] as? String ?: "Unknown",
            icon = this["icon"] as? String,
            sourceUrl = this["source_url"] as? String ?: ""
        )
    }

fun Map<String, Any>.toCategoryItem(): CategoryItem {
        // Each map in "items" becomes a ChannelItem. An absent value, or one that is not a List,
        // gives an empty items list.
        val itemList = this["items"] as? List<Map<String, Any>>
        val channelItems = itemList?.map { it.toChannelItem() } ?: emptyList()
        return CategoryItem(
            id = (this["id"] as? Number)?.toInt() ?: 0, // Converte para Int, padrão 0 se falhar
            name = this["name"] as? String ?: "No name",
            items = channelItems
        )
    }

/**
 * The id is kept only when it is already a boxed Int, so a Double 5.0 or a Long gives 0. The
 * source URL is read from the "sourceUrl" key here, while the channel conversions read
 * "source_url".
 */
fun HashMap<String, Any>.toMovieItem(): MovieItem {
        // Verifica o mapeamento entre as chaves do HashMap e as propriedades do MovieItem
        return MovieItem(
            id = this["id"] as? Int ?: 0,
            displayName = this["displayName"] as? String ?: "Unknown",
            sourceUrl = this["sourceUrl"] as? String ?: ""
        )
    }
