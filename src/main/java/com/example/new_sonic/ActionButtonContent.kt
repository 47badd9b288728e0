/*
 * Lays out a button's inner content as one row: an optional tinted icon, then a text label, with
 * icon and font sizes stepped up when isTV is true.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ActionButtonContent(
    icon: ImageVector?,
    isTV: Boolean,
    iconColor: Color,
    iconRes: Int?,
    text: String,
    textColor: Color
) {
    // spacedBy puts the 8dp gap only between children, so with no icon the label sits flush at the
    // start with no leading space.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A vector icon wins over iconRes when both are set; with neither set, the when has no
        // else branch and emits nothing, leaving only the label.
        when {
            icon != null -> {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (isTV) 18.dp else 16.dp),
                    tint = iconColor
                )
            }
            iconRes != null -> {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(if (isTV) 18.dp else 16.dp),
                    tint = iconColor
                )
            }
        }
        
        // The label is 13sp on TV and 12sp elsewhere, paired with the 18dp versus 16dp icon size
        // above.
        Text(
            text,
            color = textColor,
            fontSize = if (isTV) 13.sp else 12.sp
        )
    }
}
