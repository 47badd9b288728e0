/*
 * Suspends until the pager finishes animating to prevPage, so it must run in a coroutine.
 */
package com.example.new_sonic

import androidx.compose.foundation.pager.PagerState

suspend fun MatchCarouselPrevPage(pagerState: PagerState, prevPage: Int) {
    pagerState.animateScrollToPage(prevPage)
}
