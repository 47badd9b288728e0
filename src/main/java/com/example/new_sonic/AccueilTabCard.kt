/*
 * Draws a padded, rounded card with a fixed teal background that holds one full-width button and
 * hands the click callback straight to it.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.AccueilTabCard(onPlusClick: (Int) -> Unit) {
    Card(
        modifier = Modifier.padding(8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF00C2A8)
        )
    ) {
        // Card's content runs in ColumnScope, so this ColumnScope extension can be called here.
        AccueilTabCardButton(onPlusClick)
    }
}
