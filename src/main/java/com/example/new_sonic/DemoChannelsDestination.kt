/*
 * Draws the demo channels screen, passing it the shared controller and a category id read from the
 * entry's arguments.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import unnamed.DemoChannelsScreen

class DemoChannelsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Falls back to -1 when the entry carries no arguments
        val categoryId = backStackEntry.arguments?.getInt("categoryId") ?: -1
        // A present argument bundle with no categoryId key yields 0 from getInt, not -1; only a
        // missing bundle reaches the -1 fallback.
        DemoChannelsScreen(
            navController,
            categoryId
        )
    }
}
