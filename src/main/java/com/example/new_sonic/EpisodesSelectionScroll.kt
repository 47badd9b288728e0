/*
 * Animates the list so the manually focused item is scrolled to the start, with zero offset.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToManualFocusIndex(
    listState: LazyListState,
    manualFocusIndex: MutableState<Int>,
) {
    listState.animateScrollToItem(manualFocusIndex.value, 0)
}
