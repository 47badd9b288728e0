/*
 * Shows a conversation item's error message as red text in a rounded dark-blue card, with larger
 * text and padding when isTV is true.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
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

internal class ErrorCardContent(private val conversationItem: ConversationItem, private val isTV: Boolean) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
            shape = RoundedCornerShape(16.dp)
        ) {
            // A null errorMessage becomes an empty string through orEmpty, so the card still draws
            // but shows no text. TV uses 18sp text with 24dp horizontal and 20dp vertical padding,
            // and other devices use 16sp with 20dp and 16dp.
            Text(
                text = conversationItem.errorMessage.orEmpty(),
                color = Color.Red,
                fontSize = if (isTV) 18.sp else 16.sp,
                modifier = Modifier.padding(
                    horizontal = if (isTV) 24.dp else 20.dp, 
                    vertical = if (isTV) 20.dp else 16.dp
                )
            )
        }
    }
}
