/*
 * Runs tap detection only on non-TV devices, where a tap selects one fixed episode through
 * EpisodeTapHandler.
 */
package com.example.new_sonic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectEpisodeTaps(
    isTvDevice: Boolean,
    onEpisodeSelected: (EpisodeItem) -> Unit,
    season: SeasonItem,
    index: Int,
) {
    // On TV no detector is installed, so taps are left to other handlers.
    if (!isTvDevice) {
        detectTapGestures(
            onTap = EpisodeTapHandler(
                onEpisodeSelected = onEpisodeSelected,
                season = season, index = index
            )
        )
    }
}
