/*
 * Shows a chat response's message as white text in a full-width, rounded dark-blue card. The font
 * size, line height and padding are larger when isTV is true.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ResponseCardContent(private val response: ChatMessage, private val isTV: Boolean) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // fillMaxWidth makes the card span the parent's width however short the message is, unlike
        // ErrorCardContent, which sizes its card to the text.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
            shape = RoundedCornerShape(16.dp)
        ) {
            // On TV the text is 18sp on 28sp lines with 24dp horizontal and 20dp vertical padding.
            // Other devices get 16sp on 24sp lines with 20dp and 16dp.
            Text(
                text = response.message,
                color = Color.White,
                fontSize = if (isTV) 18.sp else 16.sp,
                lineHeight = if (isTV) 28.sp else 24.sp,
                modifier = Modifier.padding(
                    horizontal = if (isTV) 24.dp else 20.dp, 
                    vertical = if (isTV) 20.dp else 16.dp
                )
            )
        }
    }
}
