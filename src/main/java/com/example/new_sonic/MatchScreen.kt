/*
 * Shows details for one match, found by id in the sports view model, and shows a spinner while no
 * loaded match has that id. The service, repository and factory feed SportsViewModel, which
 * viewModel() scopes to this back stack entry. Play serializes the chosen item to JSON and
 * navigates to the movie player; back pops this screen.
 */
package com.example.new_sonic

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.animation.AnimatedContentScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

internal class MatchScreen(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val matchId = backStackEntry.arguments?.getString("matchId") ?: ""
        val context = LocalContext.current
        // remember keeps one service and one repository across recompositions instead of
        // rebuilding them each time.
        val apiService = remember { SportsApiService.create() }
        val repository = remember { SportsRepository(apiService) }
        val factory = DiwanViewModelFactory(repository, context)
        val viewModel: SportsViewModel = viewModel(factory = factory)
        val match = viewModel.matches.value.firstOrNull { it.id == matchId }

        if (match != null) {
            val onPlay = remember(navController) {
                { item: Map<String, Any?> ->
                    val itemJson = Gson().toJson(item)
                    // Uri.encode escapes the JSON so characters such as & and ? cannot break up
                    // the route's query.
                    navController.navigate(
                        "playMovie?item=${Uri.encode(itemJson)}"
                    )
                    Unit
                }
            }
            val onBack = remember(navController) {
                {
                    navController.popBackStack()
                    // The explicit Unit below makes the lambda return Unit rather than the Boolean
                    // from popBackStack.
                    Unit
                }
            }
            MatchDetailsScreen(match = match, onPlay = onPlay, onBack = onBack)
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
