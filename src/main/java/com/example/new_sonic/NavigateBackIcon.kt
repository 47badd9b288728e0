/*
 * Draws an icon button with the auto-mirrored back arrow that pops the navigation back stack when
 * pressed. The BoxScope receiver means it can only be called from a box-scoped content lambda.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

// Icono de volver
@Composable
internal fun BoxScope.NavigateBackIcon(
    navController: NavController
) {
    // Discards popBackStack's Boolean result so the lambda fits onClick's () -> Unit type.
    val onBack = remember(navController) { { -> navController.popBackStack(); Unit } }

    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
}
