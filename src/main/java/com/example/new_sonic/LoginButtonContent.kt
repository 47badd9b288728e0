/*
 * Draws the inside of the login button: a full-width rounded box with a blue-to-purple horizontal
 * gradient that shows a white spinner while the loading flag is true and a white "Login" label
 * otherwise. The class keeps the flag as a MutableState and reads it during composition, so a
 * write from elsewhere recomposes the box. The top-level extension wraps a plain Boolean in new
 * state for callers that only have the current value.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LoginButtonContent(
    private val loadingLogin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope
    ) {
        // Clipping comes before the background so the gradient gets the rounded corners, and
        // padding comes after it so the coloured area includes the padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Blue,
                            Color(0xFF9F47AF)
                        )
                    )
                )
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Reading the state here subscribes this box to it, so flipping the flag swaps the
            // spinner and label.
            if (loadingLogin.value) {
                CircularProgressIndicator(
                    color = Color.White
                )
            } else {
                Text(
                    text = "Login",
                    color = Color.White,
                    fontSize = 16.sp
                )
            }
        }
    }
}

/**
 * The state is made fresh on every call and is not remembered, so the content follows isLoading
 * only because the caller recomposes with a new value.
 */
@Composable
fun BoxScope.loginButtonContent(isLoading: Boolean) = LoginButtonContent(mutableStateOf(isLoading))(this)
