/*
 * Shows one episode as an EpisodeCard numbered by its list position, and on click reports
 * zero-based season and episode indexes.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EpisodeItemContent(
    episodeList: List<Map<String, Any>>,
    serieImage: String,
    isTV: Boolean,
    onEpisodeSelected: (Int, Int) -> Unit,
    seasonKey: String?,
    index: Int
) {
    val episode = episodeList[index]
    // The displayed number is one-based, so index 0 shows as episode 1.
    val episodeNumber = index + 1
    // A null or non-numeric seasonKey falls back to season 1. For example, "3" gives seasonIndex
    // 2, and "abc" gives 0.
    EpisodeCard(
        episode = episode,
        seasonImage = serieImage,
        isTV = isTV,
        episodeNumber = episodeNumber,
        onClick = {
            val seasonKeyNum = seasonKey?.toIntOrNull() ?: 1
            val seasonIndex = seasonKeyNum - 1
            onEpisodeSelected(seasonIndex, index)
        }
    )
}
