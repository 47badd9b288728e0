/*
 * Key handler that calls onDismiss when Back is pressed and reports the event as consumed.
 */
package com.example.new_sonic

import androidx.compose.ui.input.key.KeyEvent

internal class DismissOnBackKey(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Matching only ACTION_DOWN dismisses once per press, while the release and other keys
        // return false.
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK
        ) {
            onDismiss()
            return true
        }
        return false
    }
}
