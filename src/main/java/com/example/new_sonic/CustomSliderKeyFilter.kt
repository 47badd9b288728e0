/*
 * Key-event predicate that rejects every event by always returning false.
 */
package com.example.new_sonic

import androidx.compose.ui.input.key.KeyEvent

private object CustomSliderKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return false
    }
}
