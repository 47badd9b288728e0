/*
 * Shows the settings row titled Categories View and highlights it while the shared focus key
 * equals Display Mode.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.DisplayModeMenuItem(isTV: Boolean, focusedOption: MutableState<String>) {
    // The key Display Mode differs from the title, so any check against focusedOption must use the
    // key.
    val isSelected = focusedOption.value == "Display Mode"
    SettingsMenuItem(
        title = "Categories View",
        isSelected = isSelected,
        onFocus = { focusedOption.value = "Display Mode" },
        isTV = isTV
    )
}
