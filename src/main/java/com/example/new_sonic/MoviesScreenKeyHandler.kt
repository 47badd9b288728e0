/*
 * Handles TV remote keys for the movies screen by showing or hiding a menu overlay held in the
 * shared showMenu state. Back first closes an open menu and pops the navigation stack only when no
 * menu is shown. Center or enter opens the menu and restarts its hide timer through
 * restartHideUiTimer with the shared hideUiJob. Non-TV devices, key-up events and every other key
 * return false.
 */
package com.example.new_sonic

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class MoviesScreenKeyHandler(
    private val isTv: Boolean,
    private val navController: NavController,
    private val showMenu: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val hideUiJob: MutableState<Job?>,
    ) : (KeyEvent)->Boolean{
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (!isTv) return false
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_BACK -> {
                    return when {
                        showMenu.value -> {
                            showMenu.value = false
                            true
                        }
                        else -> {
                            navController.popBackStack()
                            true
                        }
                    }
                }
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER ->
                {
                    return if (!showMenu.value) {
                        // The timer restarts only when the menu was closed. Pressing center or
                        // enter on an open menu is consumed without restarting it.
                        restartHideUiTimer(coroutineScope,hideUiJob,showMenu)
                        showMenu.value = true
                        true
                    } else {true}
                }
            }
        }
        return false
    }
}
