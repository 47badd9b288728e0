/*
 * Shows the current error message as a centered red line across the row, with a larger font on TV.
 * The text changes whenever code elsewhere writes to the shared state.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class ErrorMessageItem(
    private val isTV: Boolean,
    private val errorMessage: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null message renders as an empty string; the Text is still drawn rather than removed.
        Text(
            text = errorMessage.value ?: "",
            color = Color.Red,
            fontSize = if (isTV) 16.sp else 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
