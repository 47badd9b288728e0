package com.example.new_sonic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.navigation.NavController

class CategoriesScreenKeyHandler(
    private val viewModel: CategoriesViewModel,
    private val navController: NavController,
    private val isDrawerVisible: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Only key-down is handled, so the key-up of Back falls through to false.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_BACK -> {
                    // First check if drawer is visible
                    if (isDrawerVisible.value) {
                        // If drawer is visible, hide it
                        viewModel.setDrawerVisibility(false)
                    } else {
                        // Otherwise let the view model handle the back press
                        viewModel.handleBackPress(navController)
                    }
                    return true // Prevent further propagation
                }
            }
        }
        // Every key other than Back is left for other handlers.
        return false
    }
}
