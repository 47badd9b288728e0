/*
 * Reads series, season and episode arguments from the back stack entry and shows the episodes view
 * for them.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EpisodesScreen(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // getInt already returns 0 for a missing key, so these fallbacks apply only when the entry
        // has no arguments bundle.
        val serieId = backStackEntry.arguments?.getInt("serieId") ?: 0
        val serieName = backStackEntry.arguments?.getString("serieName") ?: ""
        val season = backStackEntry.arguments?.getInt("season") ?: 0
        val episodeIndex = backStackEntry.arguments?.getInt("episodeIndex") ?: 0

        // spacetoon is true only when that argument is present and true.
        ComposeEpisodes(
            serieId = serieId,
            serieName = serieName,
            seasonNumber = season,
            episodeIndex = episodeIndex,
            navController = navController,
            spacetoon = backStackEntry.arguments?.getBoolean("spacetoon") == true
        )
    }
}
