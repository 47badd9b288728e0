/*
 * Draws a rounded dark-blue Material 3 card and puts AdaptiveCardBody inside it as the card's
 * content.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AdaptiveFocusableCardContent(private val isTV: Boolean) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The isTV value given at construction is passed on unchanged, so the body gets the
            // same device mode as this card.
            AdaptiveCardBody(isTV)
        }
    }
}
