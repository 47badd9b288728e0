/*
 * Draws the chatbot drawable as an icon, 50 dp on TV or 40 dp elsewhere, followed by a 16 dp
 * spacer so whatever comes next in the row sits apart from it.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Icono del chatbot en la barra superior
@Composable
internal fun RowScope.TopAppBarIcon(isTV: Boolean) {
    // Color.Unspecified keeps the drawable's own colours instead of tinting it with the content
    // colour.
    Icon(
        painter = painterResource(R.drawable.ic_chatbot),
        contentDescription = "Chatbot",
        modifier = Modifier.size(if (isTV) 50.dp else 40.dp),
        tint = Color.Unspecified
    )
    Spacer(Modifier.width(16.dp))
}
