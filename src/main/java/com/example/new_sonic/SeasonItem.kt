/*
 * Groups a season's name with its list of EpisodeItem entries.
 */
package com.example.new_sonic

data class SeasonItem(
    val seasonName: String,
    val episodes: List<EpisodeItem>
)
