/*
 * Handles remote and D-pad keys for an episode list on TV devices and returns true when it
 * consumes an event. Left and Right step between seasons through onSeasonChange. Up and Down move
 * a focus index kept in the shared manualFocusIndex state and then scroll the list on the given
 * scope. Center or Enter selects the focused episode, and Back calls onBackPressed.
 */
package com.example.new_sonic

import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EpisodeKeyHandler(
    private val isTvDevice: Boolean,
    private val currentSeasonIndex: Int,
    private val onSeasonChange: (Int) -> Unit,
    private val allSeasons: List<SeasonItem>,
    private val scope: CoroutineScope,
    private val season: SeasonItem,
    private val listState: LazyListState,
    private val onEpisodeSelected: (EpisodeItem) -> Unit,
    private val onBackPressed: () -> Unit,
    private val manualFocusIndex: MutableState<Int>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
            // Off TV no key is consumed, so events pass on to other handlers.
            if (!isTvDevice) return false
            // Only key-down is acted on, so each press takes effect once and key-up returns false.
            if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                when (event.nativeKeyEvent.keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (currentSeasonIndex < allSeasons.size - 1) {
                            onSeasonChange(currentSeasonIndex + 1)
                        }
                        // The event is consumed even at the last season, so it goes no further.
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (currentSeasonIndex > 0) {
                            onSeasonChange(currentSeasonIndex - 1)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (getManualFocusIndex(manualFocusIndex) > 0) {
                            setManualFocusIndex(manualFocusIndex, getManualFocusIndex(manualFocusIndex) - 1)
                            // Scrolling suspends, so it is launched on the scope instead of being
                            // awaited inside the key callback.
                            scope.launch {
                                scrollToManualFocus(listState, manualFocusIndex)
                            }
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // At the last episode the event is left unhandled
                        if (getManualFocusIndex(manualFocusIndex) < season.episodes.size - 1) {
                            setManualFocusIndex(manualFocusIndex, getManualFocusIndex(manualFocusIndex) + 1)
                            val visibleItems = listState.layoutInfo.visibleItemsInfo
                            // With no visible items this falls back to 0, and since the check
                            // below becomes focus >= -2, every move scrolls.
                            val lastVisibleIndex = visibleItems.lastOrNull()?.index ?: 0

                            // The list scrolls only near the bottom. With items 0 to 7 visible,
                            // moving to index 5 or later scrolls and moving to 4 does not.
                            if (getManualFocusIndex(manualFocusIndex) >= lastVisibleIndex - 2) {
                                scope.launch {
                                    scrollToManualFocus(listState, manualFocusIndex)
                                }
                            }
                            return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // The index is used without a bounds check, so it must stay within
                        // season.episodes.
                        val selected = season.episodes[getManualFocusIndex(manualFocusIndex)]
                        onEpisodeSelected(selected)
                        return true
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        onBackPressed()
                        return true
                    }
                }
            }
            return false

    }
}
