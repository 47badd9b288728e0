/*
 * Sets a phrase in white text with larger padding and font on TV: 20 by 12 dp and 16 sp there, and
 * 16 by 10 dp and 14 sp elsewhere.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver matches the Card content lambda in PhraseCard that calls it.
 */
@Composable
internal fun ColumnScope.PhraseText(
    isTV: Boolean,
    phrase: String
) {
    Text(
        text = phrase,
        modifier = Modifier.padding(
            horizontal = if (isTV) 20.dp else 16.dp,
            vertical = if (isTV) 12.dp else 10.dp
        ),
        color = Color.White,
        fontSize = if (isTV) 16.sp else 14.sp
    )
}
