/*
 * Shows the actor at index as an ActorCard that, when clicked, navigates to actor_details with the
 * actor and type in the route.
 */
package com.example.new_sonic

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.google.gson.Gson

@Composable
internal fun LazyItemScope.ActorListItemContent(
    actors: List<Actor>,
    index: Int,
    isTV: Boolean,
    navController: NavController,
    type: String
) {
    val actor = actors[index]
    // The actor is turned into Gson JSON and URI-encoded, so slashes and other reserved characters
    // in it can't split the route's path segments.
    ActorCard(
        actor = actor,
        isTV = isTV,
        onClick = {
            val actorJson = Uri.encode(Gson().toJson(actor))
            navController.navigate("actor_details/$actorJson/$type")
        }
    )
}
