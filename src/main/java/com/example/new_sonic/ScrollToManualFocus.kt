/*
 * Animates the list to the item at the current manual focus index with a scroll offset of 100
 * pixels, and suspends until the animation ends.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToManualFocus(
    listState: LazyListState,
    manualFocusIndex: MutableState<Int>
) {
    val targetIndex = getManualFocusIndex(manualFocusIndex)

    listState.animateScrollToItem(
        index = targetIndex,
        scrollOffset = 100
    )
}
