/*
 * Contract for supplying a Compose FocusRequester for a given item index.
 */
package com.example.new_sonic

import androidx.compose.ui.focus.FocusRequester

interface FocusHandler {
    fun getFocusRequester(index: Int): FocusRequester
}
