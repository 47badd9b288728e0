/*
 * Renders a phrase as white text on a dark blue card with 20 dp rounded corners. PhraseText picks
 * the padding and font size from isTV.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.PhraseCard(
    isTV: Boolean,
    phrase: String
) {
    val shape = RoundedCornerShape(20.dp)
    // Only the container colour is overridden here; the other card colours come from CardDefaults.
    val colors: CardColors = CardDefaults.cardColors(
        containerColor = Color(0xFF1E3A5F)
    )
    Card(
        shape = shape,
        colors = colors,
        content = { PhraseText(isTV, phrase) }
    )
}
