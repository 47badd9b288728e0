/*
 * Draws the content of a restore control inside a Box: a small 20 dp spinner while loading,
 * otherwise an underlined white "Restore" label.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BoxScope.RestoreIndicator(
    loadingRecover: MutableState<Boolean>
) {
    // Reading the state here makes this composable recompose when the flag changes, swapping
    // spinner and label.
    if (loadingRecover.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "Restore",
            color = Color.White,
            fontSize = 14.sp,
            textDecoration = TextDecoration.Underline
        )
    }
}

/**
 * Wraps the plain Boolean in a new state on each call, so the content follows whatever isLoading
 * the caller passes.
 */
@Composable
fun BoxScope.recoverButtonContent(isLoading: Boolean) = RestoreIndicator(mutableStateOf(isLoading))
