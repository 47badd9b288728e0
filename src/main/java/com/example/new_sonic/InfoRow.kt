/*
 * Draws one info line as a fixed pattern: a 24dp drawable resource, an 8dp gap, then a single
 * white text. The row centres its children vertically, so the icon lines up with the text whatever
 * the font size.
 */
package com.example.new_sonic

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// An icon, then "label: value", on a dark background.
@Composable
fun InfoRow(iconRes: Int, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is also the image's content description, so screen readers announce the same
        // word that the text shows.
        Image(painter = painterResource(iconRes), contentDescription = label, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(8.dp))
        // Label and value share one Text. For example, "Year" and "2020" render as "Year: 2020",
        // and an empty value still leaves the colon.
        Text(text = "$label: $value", color = Color.White, fontSize = 14.sp)
    }
}
