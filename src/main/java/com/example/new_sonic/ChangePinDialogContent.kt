/*
 * Renders the body of a PIN-change dialog as a composable lambda object: three masked numeric
 * fields bound to caller-supplied MutableState holders, an optional red error line and a Save
 * button. The state is passed in rather than created here, so every keystroke writes straight into
 * the caller's holders and survives recomposition. Pressing Save runs the checks in onConfirm in
 * order. The first failing check sets errorMessage, and only a fully valid entry writes the new
 * PIN to the AppPrefs shared preferences, clears the error and calls onSuccess.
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
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChangePinDialogContent(
    private val errorMessage: MutableState<String?>,
    private val oldPin: MutableState<String>,
    private val newPin: MutableState<String>,
    private val confirmPin: MutableState<String>,
    private val context: Context,
    private val onSuccess: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Change PIN", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))

            // The error line appears only while errorMessage is non-null, and onConfirm resets it
            // to null on success, which hides any earlier message.
            if (errorMessage.value != null) {
                Text(
                    errorMessage.value!!,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Color.Red
                )
            }

            // Each field shows its holder's value and writes edits back into it.
            // PasswordVisualTransformation masks only the display, so the stored string is the
            // plain typed text. The Number keyboard type is a hint and does not block other
            // characters, which is why onConfirm checks for digits itself.
            TextField(
                value = oldPin.value,
                onValueChange = { oldPin.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Old PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(modifier = Modifier.height(8.dp))

            TextField(
                value = newPin.value,
                onValueChange = { newPin.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("New PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(modifier = Modifier.height(8.dp))

            TextField(
                value = confirmPin.value,
                onValueChange = { confirmPin.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Confirm New PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(modifier = Modifier.height(16.dp))

            // This calls the private one-argument overload below, not this method recursively, and
            // the lambda defers validation until Save is pressed.
            invoke(
                onConfirm = {
                    onConfirm(context, onSuccess, oldPin, errorMessage, newPin, confirmPin)
                }
            )

        }
    }
    @Composable
    private fun invoke(onConfirm : () -> Unit) {
        // Arrangement.End pushes the lone Save button to the right edge of the full-width row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = {
                    onConfirm()
                },
            ) {
                Text("Save")
            }
        }
    }

    // Checks the old PIN, then requires a 4-digit new PIN that matches its confirmation before storing it.
    private fun onConfirm(
        context: Context,
        onSuccess: () -> Unit,
        oldPin: MutableState<String>,
        errorMessage: MutableState<String?>,
        newPin: MutableState<String>,
        confirmPin: MutableState<String>
    ) {
        // The checks stop at the first failure, so a wrong old PIN is reported even when the new
        // entries are also invalid.
        if (!verifyPin(context, oldPin.value)) {
            errorMessage.value = "Incorrect old PIN"
        } else if (newPin.value.length != 4 || !newPin.value.matches(Regex("\\d+"))) {
            // This is reached when the length is not 4 or a non-digit is present: "123" fails the
            // length test, "12a4" fails the regex, and "1234" passes both.
            errorMessage.value = "PIN must be 4 digits"
        } else if (newPin.value != confirmPin.value) {
            // This runs only after the format check, so a mismatch is reported only for a
            // well-formed new PIN.
            errorMessage.value = "PINs don't match"
        } else {
            // MODE_PRIVATE limits the file to this app, and apply() writes asynchronously without
            // reporting failure.
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("mature_content_pin", newPin.value)
                .apply()
            // The error is cleared before onSuccess, so no message remains if the caller keeps the
            // dialog on screen.
            errorMessage.value = null
            onSuccess()
        }
    }
}
