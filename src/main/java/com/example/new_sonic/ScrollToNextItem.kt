/*
 * Animates the list one position forward from the visible item matching the centered logical
 * index. It does nothing if no such item is visible.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

suspend fun scrollToNextItem(
    listState: LazyListState,
    shouldUseInfiniteScroll: Boolean,
    subcategories: List<Map<String, Any>>,
    centerItemIndex: State<Int>,
    displayItems: List<Map<String, Any>>
) {
    val visibleItemsInfo = listState.layoutInfo.visibleItemsInfo

    // Find the item that matches the current center item
    val currentItem = visibleItemsInfo.firstOrNull { item ->
        val actualIndex = if (shouldUseInfiniteScroll) {
            // With infinite scroll, list positions repeat the subcategories, so 12 with five
            // subcategories maps to 2. An empty list throws here.
            item.index % subcategories.size
        } else {
            item.index
        }
        actualIndex == centerItemIndex.value
    }

    // The forward step is capped at displayItems' last index.
    currentItem?.let { current ->
        listState.animateScrollToItem((current.index + 1).coerceAtMost(displayItems.lastIndex))
    }
}
