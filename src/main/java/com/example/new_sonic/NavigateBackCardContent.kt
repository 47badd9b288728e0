/*
 * Shows the back-arrow icon inside an AdaptiveFocusableCard whose click also pops the navigation
 * back stack.
 */
package com.example.new_sonic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun NavigateBackCardContent(
    navController: NavController,
    isTV: Boolean
) {
    // Keyed on navController, so the same lambda is kept across recompositions until navController
    // changes.
    val onBack = remember(navController) { { -> navController.popBackStack(); Unit } }

    AdaptiveFocusableCard(
        onClick = onBack,
        isTV = isTV,
        content = { NavigateBackIcon(navController) }
    )
}
