/*
 * Renders the body of a PIN dialog that gates adult content, built with Compose inside a class
 * whose invoke draws it. The caller owns the pin and pinError states. The text field writes pin
 * and clears pinError, while the submit card passes context and pin to verifyAdultPin. On a match
 * it calls onSuccess; otherwise it sets pinError and calls onError. Focus requesters for the input
 * and both buttons are supplied from outside, and isTV only picks font sizes here and is forwarded
 * to the cards.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: every mutable value comes in as a MutableState, so the caller can
 * read or reset the PIN and error flag.
 */
class AdultContentPinDialogContent(
    private val isTV: Boolean,
    private val pinInputFocusRequester: FocusRequester,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
    private val cancelButtonFocusRequester: FocusRequester,
    private val submitButtonFocusRequester: FocusRequester
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Adult Content",
                color = Color.White,
                fontSize = if (isTV) 24.sp else 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Enter PIN to access this content",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = if (isTV) 16.sp else 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            TextField(
                value = pin.value,
                onValueChange = { newValue ->
                    if (newValue.length <= 4 && newValue.all { it.isDigit() }) {
                        pin.value = newValue
                        // Any accepted edit hides the "Incorrect PIN" message left by a failed
                        // submit.
                        pinError.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(pinInputFocusRequester).onFocusChanged {
                    // Clearing the error on focus gain also hides the message when focus moves
                    // back to the field after a failed attempt.
                    if (it.isFocused) {
                        pinError.value = false
                    }
                },
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                isError = pinError.value
            )
            // The spacer and message take up space only while pinError is true, so the buttons
            // shift down when the error shows.
            if (pinError.value) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Incorrect PIN",
                    color = Color.Red,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both cards use weight 1f, so they share the row width equally around the 12dp
                // gap.
                AdaptiveFocusableCard(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onDismiss()
                    },
                    isTV = isTV,
                    content = AdultContentPinDialogCancelContent(cancelButtonFocusRequester, onDismiss, isTV)
                )
                // Only the current pin.value is checked. On failure, pinError is set before
                // onError runs, so the field and message show the error state on the next
                // recomposition.
                AdaptiveFocusableCard(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (verifyAdultPin(
                                context,
                                pin.value
                            )
                        ) {
                            onSuccess()
                        } else {
                            pinError.value = true
                            onError()
                        }
                    },
                    isTV = isTV,
                    content = AdultContentPinDialogSubmitContent(submitButtonFocusRequester, context, onSuccess, onError, pin, pinError, isTV)
                )
            }
        }
    }
}
