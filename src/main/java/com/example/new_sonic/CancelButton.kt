/*
 * Draws a full-width, rounded, focusable cancel button for the PIN dialog whose click calls
 * onDismiss, with CancelLabel supplying its text. The class is invoked as a BoxScope extension,
 * and the top-level function wraps it in a lambda so a caller can pass it as card content.
 */
package com.example.new_sonic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds the focus requester, dismiss callback and TV flag, so invoke needs nothing beyond its
 * BoxScope receiver.
 */
internal class CancelButton(
    private val cancelButtonFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val isTV: Boolean
) {
    @Composable
    operator fun BoxScope.invoke() {
        val cancelButtonShape = RoundedCornerShape(8.dp)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(cancelButtonFocusRequester)
                .clickable(onClick = onDismiss),
            shape = cancelButtonShape,
            color = Color(0xFF3A3A4A)
        ) {
            CancelLabel(isTV)()
        }
    }
}

// The PIN dialog's card content is this button.
internal fun AdultContentPinDialogCancelContent(cancelButtonFocusRequester: FocusRequester, onDismiss: () -> Unit, isTV: Boolean): @Composable BoxScope.() -> Unit =
    { with(CancelButton(cancelButtonFocusRequester, onDismiss, isTV)) { invoke() } }
