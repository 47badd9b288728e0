/*
 * Tap callback that ignores the tap position and hands the episode at index in season to
 * onEpisodeSelected.
 */
package com.example.new_sonic

import androidx.compose.ui.geometry.Offset

class EpisodeTapHandler(
    private val onEpisodeSelected: (EpisodeItem) -> Unit,
    private val season: SeasonItem,
    private val index: Int,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) = onEpisodeSelected(season.episodes[index])
}
