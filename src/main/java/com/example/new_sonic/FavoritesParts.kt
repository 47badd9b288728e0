/*
 * Small building blocks for the favorites screen: its title, its back button and one card per kind
 * of favorite. Each card fills a box with a fixed aspect ratio and decides where a tap leads.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

// Parts of the favorites screen (FavoritesScreen.kt) that it calls under these names.

@Composable
fun TopBarTitle(isTV: Boolean) {
    // The title is larger on TV.
    Text("Favorites", color = Color.White, fontSize = if (isTV) 22.sp else 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun TopBarNavigationIcon(navController: NavController, isTV: Boolean) = NavigateBackCardContent(navController, isTV)

// A favorite channel opens the channel player on it.
@Composable
fun ChannelCard(item: Map<String, Any>, navController: NavController, isTV: Boolean) = Box(Modifier.aspectRatio(0.9f)) {
    // The player is opened under the "Favorites" label with a list holding only this channel.
    ChannelItemCard(item, { navigateToChannelPlayerFavSearch(navController, item, "Favorites", listOf(item), -1) }, isTV, Modifier.fillMaxSize())
}

// A favorite movie or series opens its details.
@Composable
fun MovieCard(item: Map<String, Any>, navController: NavController, isTV: Boolean) = Box(Modifier.aspectRatio(0.9f)) {
    // The raw favorite map is converted into the item type that the movie card and the details
    // route need.
    val movie = item.mapToMediaItem()
    // The details route takes the item's id and the kind of content, here "movies".
    MovieItemCard(movie, { navController.navigate("item_details/${movie.id}/movies") }, isTV, Modifier.fillMaxSize())
}

@Composable
fun SeriesCard(item: Map<String, Any>, navController: NavController, isTV: Boolean) = Box(Modifier.aspectRatio(0.9f)) {
    val series = item.mapToMediaItem()
    // The same details route is used with "series", so the details screen treats the item as a
    // series.
    SeriesItemCard(series, { navController.navigate("item_details/${series.id}/series") }, isTV, Modifier.fillMaxSize())
}
