/*
 * Handles left and right D-pad keys for one tab in a scrolling row. On a key down it moves focus
 * to the neighbouring tab through FocusHandler and launches a 500-pixel animated scroll in the
 * same direction; other keys go unconsumed.
 */
package com.example.new_sonic

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a (KeyEvent) -> Boolean, an instance can be passed directly as a key-event callback.
 */
internal class CustomTabRowKeyHandler(
    private val index: Int,
    private val items: List<Any>,
    private val focusHandler: FocusHandler,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = keyEvent.run {
        when (key) {
            // A press sends a key down and a key up; the move runs on the key down alone, and
            // both are consumed.
            Key.DirectionRight -> {
                // With 5 items, index 3 moves to 4, while index 4 does nothing yet still consumes
                // the key.
                if (type == KeyEventType.KeyDown && index < items.size - 1) {
                    // A failed focus request is swallowed, so the scroll below still runs.
                    try {
                        focusHandler.getFocusRequester(index + 1).requestFocus()
                    } catch (e: IllegalStateException) {
                        // Ignore
                    }
                    // The scroll runs asynchronously on the given scope, so the handler returns at
                    // once.
                    coroutineScope.launch {
                        scrollState.animateScrollBy(500f)
                    }
                }
                true
            }
            Key.DirectionLeft -> {
                // Mirrors the right-hand case, so index 0 stays put.
                if (type == KeyEventType.KeyDown && index > 0) {
                    try {
                        focusHandler.getFocusRequester(index - 1).requestFocus()
                    } catch (e: IllegalStateException) {
                        // Ignore
                    }
                    coroutineScope.launch {
                        scrollState.animateScrollBy(-500f)
                    }
                }
                true
            }
            else -> false
        }
    }
}
