/*
 * Parses the movie item JSON argument into a map, logs it and hands it to ComposeMovies.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

internal class MoviePlayerScreen(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val itemJson = backStackEntry.arguments?.getString("item")

        // A missing argument, malformed JSON or a result that is not a map each yield an empty
        // map, so ComposeMovies never receives null.
        val itemMap = try {
            itemJson?.let {
                Gson().fromJson(it, MovieItemMapType().type) as? HashMap<String, Any>
            } ?: HashMap()
        } catch (e: Exception) {
            HashMap<String, Any>()
        }


        Log.d("itemMap movie", "Parsed itemMap: $itemMap")

        ComposeMovies(itemMap, navController = navController)
    }
}
