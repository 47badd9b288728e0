/*
 * Maps remote-control keys onto the bottom player controls, which are a slider plus a row of nine
 * buttons. Two shared states drive it. isSliderFocused records whether up has selected the slider.
 * focusedIndex picks the button that left and right move across and that center or enter
 * activates. Every handled key-down is consumed. Up, left, right and select also call
 * restartUITimer.
 */
package com.example.new_sonic

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

internal class EpisodesBottomControlsKeyHandler(
    private val restartUITimer: () -> Unit,
    private val exitFocusRequester: FocusRequester,
    private val onExit: () -> Unit,
    private val onEpisodeMenuClick: () -> Unit,
    private val onBackward10s: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onForward10s: () -> Unit,
    private val spacetoon: Boolean,
    private val showQualityButton: Boolean,
    private val onQualityButtonSelected: () -> Unit,
    private val onTrackSelection: () -> Unit,
    private val onAspectRatioChange: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onPlaybackSpeedClick: () -> Unit,
    private val onBackPressed: () -> Unit,
    private val isSliderFocused: MutableState<Boolean>,
    private val focusedIndex: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = onKeyEvent(keyEvent.nativeKeyEvent)

    private fun onKeyEvent(keyEvent: AndroidKeyEvent): Boolean {
        if (keyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (keyEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_BACK -> {
                    onBackPressed()
                    return true
                }

                // Up only sets the flag; this handler requests no focus itself.
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    isSliderFocused.value = true
                    restartUITimer()
                    return true
                }

                // Down leaves the slider and hands focus to the exit requester, while focusedIndex
                // keeps its previous value.
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    isSliderFocused.value = false
                    exitFocusRequester.requestFocus()
                    return true
                }

                // Buttons are indexed 0..8 from left to right
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    restartUITimer()
                    if (!isSliderFocused.value) {
                        // Clamped at 0, so pressing left on index 0 stays at 0 rather than -1.
                        // While the slider is focused the index is not changed, but the key is
                        // still consumed.
                        focusedIndex.value = (focusedIndex.value - 1).coerceAtLeast(0)
                    }
                    return true
                }

                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    restartUITimer()
                    if (!isSliderFocused.value) {
                        // Clamped at 8, the last button, so pressing right on 8 stays at 8 and
                        // never wraps to 0.
                        focusedIndex.value = (focusedIndex.value + 1).coerceAtMost(8)
                    }
                    return true
                }

                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                -> {
                    restartUITimer()
                    if (!isSliderFocused.value) {
                        when (focusedIndex.value) {
                            0 -> onExit()
                            1 -> onEpisodeMenuClick()
                            2 -> onBackward10s()
                            3 -> onPlayPause()
                            4 -> onForward10s()
                            5 -> {
                                // Slot 5 opens the quality chooser only when both spacetoon and
                                // showQualityButton are true; otherwise it opens track selection.
                                if (spacetoon && showQualityButton) {
                                    onQualityButtonSelected()
                                } else {
                                    onTrackSelection()
                                }
                            }

                            6 -> onAspectRatioChange()
                            7 -> onPipClick()
                            8 -> onPlaybackSpeedClick()
                        }
                    }
                    // The timer is restarted a second time, after the button callback has
                    // returned.
                    restartUITimer()
                    return true
                }
            }
        }
        // Key-up events and other key codes return false and propagate.
        return false
    }
}
