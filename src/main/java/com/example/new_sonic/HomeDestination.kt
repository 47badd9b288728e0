/*
 * Draws the home screen for a navigation entry and passes it the shared controller so the screen
 * can navigate onward.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeDestination(
    private val navController: NavHostController
) {
    /**
     * Being an operator, invoke lets an instance be called directly wherever the destination is
     * drawn.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        HomeScreen(navController)
    }
}
