/*
 * Wraps the favorites screen as a callable destination that hands the screen the shared controller
 * for its own navigation.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the favorites route in the navigation graph
class FavoritesDestination(
    private val navController: NavHostController
) {
    /**
     * Called like a function with the animation scope and the back stack entry, then draws the
     * favorites screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        FavoritesScreen(navController)
    }
}
