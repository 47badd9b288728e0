/*
 * Shows the Player Type settings row and highlights it while the shared focus key holds that same
 * text.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.PlayerTypeMenuItem(isTV: Boolean, focusedOption: MutableState<String>) {
    // Here the key and the title are identical, unlike in the Display Mode and Multi-Screen rows.
    val isSelected = focusedOption.value == "Player Type"
    SettingsMenuItem(
        title = "Player Type",
        isSelected = isSelected,
        onFocus = { focusedOption.value = "Player Type" },
        isTV = isTV
    )
}
