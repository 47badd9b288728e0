/*
 * Draws a full-width, rounded, focusable submit button for the PIN dialog and checks the entered
 * PIN when it is clicked. The PIN text and the error flag are MutableStates shared with the
 * dialog. The button reads pinState, and on a wrong PIN it sets pinErrorState to true before
 * onError runs. The top-level function wraps the class as BoxScope content for the dialog card,
 * with SubmitLabel supplying the text.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SubmitButton(
    private val submitButtonFocusRequester: FocusRequester,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
    private val pinState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>,
    private val isTV: Boolean
) {
    @Composable
    operator fun BoxScope.invoke() {
        val submitButtonShape = RoundedCornerShape(8.dp)
        // Checks the entered PIN; on failure flags the error state before notifying
        val handleSubmit = remember(context, onSuccess, onError) {
            {
                // verifyAdultPin receives the raw string as typed, which is empty if nothing was
                // entered.
                val isValid = verifyAdultPin(context, pinState.value)
                if (isValid) {
                    onSuccess()
                } else {
                    pinErrorState.value = true
                    onError()
                }
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(submitButtonFocusRequester)
                .clickable(onClick = handleSubmit),
            shape = submitButtonShape,
            color = Color(0xFF4CAF50)
        ) {
            SubmitLabel(isTV)()
        }
    }
}

// The PIN dialog's card content is this button.
internal fun AdultContentPinDialogSubmitContent(submitButtonFocusRequester: FocusRequester, context: Context, onSuccess: () -> Unit, onError: () -> Unit, pinState: MutableState<String>, pinErrorState: MutableState<Boolean>, isTV: Boolean): @Composable BoxScope.() -> Unit =
    { with(SubmitButton(submitButtonFocusRequester, context, onSuccess, onError, pinState, pinErrorState, isTV)) { invoke() } }
