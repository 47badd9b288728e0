/*
 * Click handler that logs the recommendation's cover and then goes to its item-details route.
 */
package com.example.new_sonic

import android.util.Log
import androidx.navigation.NavController

internal class RecommendationClickAction(private val recommendation: Recommendation, private val navController: NavController) : () -> Unit {
    override fun invoke() {
        Log.d("recommendation.cover", recommendation.cover.toString())
        
        // Maps type labels to route segments. Both "séries tv" and "series" give series, "films"
        // gives movies, and any other label passes through unchanged. For example, id 42 with type
        // films goes to item_details/42/movies.
        val itemType = when (recommendation.type) {
            "séries tv" -> "series"
            "series" -> "series"
            "films" -> "movies"
            else -> recommendation.type
        }
        
        // Use proper item type for navigation
        navController.navigate("item_details/${recommendation.id}/$itemType")
    }
}
