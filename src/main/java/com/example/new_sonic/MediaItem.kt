/*
 * Holds one movie or series record built from loosely typed map data. Every field except id is
 * optional, so partial payloads still build. seasons maps a season key to its episodes, and
 * similarItems nests further records.
 */
package com.example.new_sonic

/**
 * Generated equality includes the nested lists and seasons map, so two items are equal only when
 * those contents match too.
 */
data class MediaItem(
    val id: Int,
    val title: String? = null,
    val displayName: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val rating: Double? = null,
    val releaseDate: String? = null,
    val director: String? = null,
    val runtime: Int? = null,
    val episodeRuntime: Int? = null, // For TV series
    val cover: String? = null,
    val movieImage: String? = null,
    val coverBig: String? = null,
    val youtubeTrailer: String? = null,
    val similarItems: List<MediaItem>? = null,
    val sourceUrl: String? = null,
    val seasons: Map<String, List<Episode>>? = null, // For TV series
    val icon: String? = null,
    val movieCover: String? = null,
    val actors: List<Actor>? = null
)
