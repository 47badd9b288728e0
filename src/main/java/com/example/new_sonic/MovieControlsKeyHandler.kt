/*
 * Turns TV remote key presses into actions on a row of eight control buttons and a seek slider,
 * acting as a key callback that returns true when it consumes the event. On non-TV devices, and
 * for any action other than key-down, it returns false and does nothing. Two shared states carry
 * focus: isSliderFocused picks between the slider and the button row, and focusedIndex picks a
 * button from 0 to 7. Up moves focus to the slider, down brings it back to the row and to
 * play/pause, and center or enter fires the callback at focusedIndex.
 */
package com.example.new_sonic

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

class MovieControlsKeyHandler(
    private val isTvDevice: Boolean,
    private val restartUITimer: () -> Unit,
    private val playPauseFocusRequester: FocusRequester,
    private val onExitClick: () -> Unit,
    private val onBackward10s: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onForward10s: () -> Unit,
    private val onTrackSelection: () -> Unit,
    private val onAspectRatioChange: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onPlaybackSpeedClick: () -> Unit,
    private val onBackPressed: () -> Unit,
    private val isSliderFocused: MutableState<Boolean>,
    private val focusedIndex: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (!isTvDevice) return false
        if (nativeEvent.action == NativeKeyEvent.ACTION_DOWN) {
            return when (nativeEvent.keyCode) {
                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                    restartUITimer()
                    // The index stops at 0, so pressing left at 0 keeps it 0. While the slider has
                    // focus the index stays put, but the key is still consumed.
                    if (!isSliderFocused.value) focusedIndex.value = (focusedIndex.value - 1).coerceAtLeast(0)
                    true
                }
                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    restartUITimer()
                    // The index is capped at 7, the playback-speed button, so pressing right at 7
                    // keeps it 7.
                    if (!isSliderFocused.value) focusedIndex.value = (focusedIndex.value + 1).coerceAtMost(7)
                    true
                }
                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                    isSliderFocused.value = true
                    restartUITimer()
                    true
                }
                NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                    restartUITimer()
                    isSliderFocused.value = false
                    // Focus state goes back to the row before play/pause asks for focus, but
                    // focusedIndex is not reset here.
                    playPauseFocusRequester.requestFocus()
                    true
                }
                // Back does not restart the UI timer, unlike the direction keys.
                NativeKeyEvent.KEYCODE_BACK -> {
                    onBackPressed()
                    true
                }
                NativeKeyEvent.KEYCODE_DPAD_CENTER,
                NativeKeyEvent.KEYCODE_ENTER -> {
                    restartUITimer()
                    if (!isSliderFocused.value) {
                        // Index 0 is exit and 7 is playback speed. Any value outside 0..7 does
                        // nothing, though the key is still consumed.
                        when (focusedIndex.value) {
                            0 -> onExitClick()
                            1 -> onBackward10s()
                            2 -> onPlayPause()
                            3 -> onForward10s()
                            4 -> onTrackSelection()
                            5 -> onAspectRatioChange()
                            6 -> onPipClick()
                            7 -> onPlaybackSpeedClick()
                        }
                    }
                    true
                }
                else -> false
            }
        }
        // Key-up and other actions fall through unconsumed.
        return false
    }
}
