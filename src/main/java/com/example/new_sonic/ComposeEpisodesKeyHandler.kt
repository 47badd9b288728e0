/*
 * Handles remote-control keys for the episodes screen as a Compose key callback, working on the
 * wrapped Android native event. It acts only on TV and only on key-down. Select and enter pass the
 * overlay state to cycleEpisodesUiState. Back steps down through the overlays before the screen is
 * popped. Returning true consumes the event.
 */
package com.example.new_sonic

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ComposeEpisodesKeyHandler(
    private val isTv: Boolean,
    private val navController: NavController,
    private val uiState: MutableState<SerieUIState>,
    private val coroutineScope: CoroutineScope,
    private val hideUiJob: MutableState<Job?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = onKeyEvent(keyEvent.nativeKeyEvent)

    private fun onKeyEvent(keyEvent: AndroidKeyEvent): Boolean {
        // Off TV, every key is left to other handlers.
        if (!isTv) return false

        if (keyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (keyEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                -> {
                    cycleEpisodesUiState(uiState, coroutineScope, hideUiJob)
                    return true
                }
                AndroidKeyEvent.KEYCODE_BACK -> {
                    // Back closes the open overlay first; only with nothing shown does it leave the screen
                    when (uiState.value) {
                        SerieUIState.BOTTOM_OVERLAY -> cycleEpisodesUiState(uiState, coroutineScope, hideUiJob)
                        SerieUIState.SIDE_MENU -> uiState.value = SerieUIState.NONE
                        SerieUIState.NONE -> navController.popBackStack()
                    }
                    return true
                }
            }
        }

        // Key-up events and any other key codes return false, so they propagate.
        return false
    }
}
