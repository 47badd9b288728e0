/*
 * Full-width text button labelled as coming soon that calls onPlusClick with the constant 3.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.AccueilTabCardButton(onPlusClick: (Int) -> Unit) {
    TextButton(
        onClick = { onPlusClick(3) },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("⏳ Bientôt disponible") }
    )
}
