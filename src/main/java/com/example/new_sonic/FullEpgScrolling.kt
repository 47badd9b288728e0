package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyListState

//триггеры скроллинга ЭПГ
suspend fun scrollToNextEpgItem(listState: LazyListState, epgList: List<EpgItem>) {
    val firstIndex = listState.firstVisibleItemIndex
    // Clamped to the last index, so at the end of the list the position stays put, and to 0 for
    // an empty list.
    val nextIndex = (firstIndex + 1).coerceAtMost(epgList.size - 1).coerceAtLeast(0)
    listState.scrollToItem(nextIndex)
}

suspend fun scrollToPreviousEpgItem(listState: LazyListState) {
    val firstIndex = listState.firstVisibleItemIndex
    // Never goes below 0, so at the top the position stays put.
    val prevIndex = (firstIndex - 1).coerceAtLeast(0)
    listState.scrollToItem(prevIndex)
}
