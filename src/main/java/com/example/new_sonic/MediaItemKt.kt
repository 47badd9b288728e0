/*
 * Turns a loosely typed map, such as decoded JSON, into a MediaItem. It recurses into
 * similar_items and builds Episode objects from seasons and Actor objects from tmdb_credits. Most
 * values of the wrong type become null or a default rather than failing. JvmName fixes the
 * Java-visible class name for this top-level function.
 */
@file:JvmName("MediaItemKt")

package com.example.new_sonic

import android.util.Log

/**
 * A similar_items entry that is not a map, or a seasons value that is not an iterable of maps,
 * throws ClassCastException. Whole numbers may come as any Number (Gson gives 42.0) and are truncated.
 */
fun mapToMediaItem(data: Map<String, Any?>): MediaItem {
    // Logs the whole input map on every call, including each recursive call for a similar item.
    Log.d("mapToMediaItem", "Data: $data")
    // Non-map credit entries are dropped. A credit missing id or order gets 0, and one missing
    // name or character gets an empty string.
    val actors: List<Actor>? = (data["tmdb_credits"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map {
        Actor(
            id = (it["id"] as? Number)?.toInt() ?: 0,
            name = it["name"] as? String ?: "",
            character = it["character"] as? String ?: "",
            profilePath = it["profile_path"] as? String,
            order = (it["order"] as? Number)?.toInt() ?: 0
        )
    }
    // A missing or non-numeric id becomes -1, while 42.0 gives 42. rating also accepts numeric
    // strings: "8.5" gives 8.5 and "N/A" gives null. The lowercase releasedate key wins over
    // releaseDate. actors is never null and falls back to an empty list.
    return MediaItem(
        id = when (val idValue = data["id"]) {
            is Int -> idValue
            is Double -> idValue.toInt()
            is Number -> idValue.toInt()
            else -> -1
        },
        title = data["title"] as? String,
        displayName = data["displayName"] as? String,
        plot = data["plot"] as? String,
        cast = data["cast"] as? String,
        genre = data["genre"] as? String,
        rating = when (val ratingValue = data["rating"]) {
            is Number -> ratingValue.toDouble()
            is String -> ratingValue.toDoubleOrNull()
            else -> null
        },
        releaseDate = data["releasedate"] as? String ?: data["releaseDate"] as? String,
        director = data["director"] as? String,
        runtime = (data["runtime"] as? Number)?.toInt(),
        episodeRuntime = (data["episodeRuntime"] as? Number)?.toInt(),
        cover = data["cover"] as? String,
        movieImage = data["movieImage"] as? String,
        coverBig = data["coverBig"] as? String,
        youtubeTrailer = data["youtubeTrailer"] as? String,
        similarItems = (data["similar_items"] as? List<*>)?.map { mapToMediaItem(it as Map<String, Any?>) },
        sourceUrl = data["sourceUrl"] as? String,
        seasons = (data["seasons"] as? Map<*, *>)?.mapValues { (_, value) ->
            (value as Iterable<*>).map { episode ->
                val episodeMap = episode as Map<*, *>
                // A missing or non-numeric episodeNumber becomes 0.
                Episode(
                    episodeNumber = (episodeMap["episodeNumber"] as? Number)?.toInt() ?: 0,
                    title = episodeMap["title"] as? String ?: "",
                    plot = episodeMap["plot"] as? String,
                    episodeImage = episodeMap["episodeImage"] as? String,
                    duration = (episodeMap["duration"] as? Number)?.toInt()
                )
            }
        } as Map<String, List<Episode>>?,
        icon = data["icon"] as? String,
        movieCover = data["movieCover"] as? String,
        actors = actors ?: emptyList()
    )
}
