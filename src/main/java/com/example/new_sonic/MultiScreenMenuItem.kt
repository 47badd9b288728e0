/*
 * Shows the MultiScreen settings row and highlights it while the shared focus key equals
 * Multi-Screen.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.MultiScreenMenuItem(isTV: Boolean, focusedOption: MutableState<String>) {
    // The key is hyphenated, unlike the title, so any check against focusedOption must match
    // Multi-Screen exactly.
    val isSelected = focusedOption.value == "Multi-Screen"
    SettingsMenuItem(
        title = "MultiScreen",
        isSelected = isSelected,
        onFocus = { focusedOption.value = "Multi-Screen" },
        isTV = isTV
    )
}
