/*
 * Keeps a remembered list of FocusRequesters for tabs and changes it in response to the view
 * model's current focus action. It can rebuild the list, request focus on one entry, or request
 * focus and then scroll the tab row. It returns a handler that hands out requesters by index and
 * grows the list as needed.
 */
package com.example.new_sonic

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun rememberFocusHandler(
    tabState: ScrollState,
    viewModel: CategoriesViewModel
): FocusHandler {
    val tabFocusNodes = remember { mutableStateListOf<FocusRequester>() }
    val focusAction = viewModel.focusAction.value
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(focusAction) {
        // A null action ends the effect at once. Each branch calls clearFocusAction when done,
        // even if the index was out of range.
        when (val action = focusAction ?: return@LaunchedEffect) {
            is FocusAction.ResetFocusNodes -> {
                tabFocusNodes.clear()
                repeat(action.count) {
                    tabFocusNodes.add(FocusRequester())
                }
                viewModel.clearFocusAction()
            }
            is FocusAction.RequestFocus -> {
                // The index must be below the list size. For example, with 3 requesters, index 3
                // is skipped.
                if (tabFocusNodes.size > action.index) {
                    // Waits 100 ms before asking for focus. An IllegalStateException from
                    // requestFocus is swallowed so the action still gets cleared.
                    delay(100)
                    try {
                        tabFocusNodes[action.index].requestFocus()
                    } catch (e: IllegalStateException) {
                        // Ignore if focus fails
                    }
                }
                viewModel.clearFocusAction()
            }
            is FocusAction.RequestFocusWithScroll -> {
                if (tabFocusNodes.size > action.index) {
                    delay(100)
                    try {
                        tabFocusNodes[action.index].requestFocus()
                    } catch (e: IllegalStateException) {
                        // Ignore if focus fails
                    }
                    // The scroll runs in the composition's scope, not the effect's, so a new
                    // focusAction that cancels this effect does not cancel the scroll.
                    coroutineScope.launch {
                        tabState.scrollTo(action.scrollPosition)
                    }
                }
                viewModel.clearFocusAction()
            }
        }
    }

    // Without keys, the handler is created once and always reads the same remembered list. For
    // example, at size 2, index 4 adds three requesters and returns the fifth.
    return remember {
        object : FocusHandler {
            override fun getFocusRequester(index: Int): FocusRequester {
                // Ensure list is large enough to prevent "IndexOutOfBounds"
                while (tabFocusNodes.size <= index) {
                    tabFocusNodes.add(FocusRequester())
                }
                return tabFocusNodes[index]
            }
        }
    }
}
