package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun GenreGrid(
    genres: List<String>,
    onGenreTap: (String) -> Unit,
    isTV: Boolean,
    gridSize: GridSize,
    requestFocusOnFirst: Boolean = false
) {
    val firstItemFocusRequester = remember { FocusRequester() }
    // Each genre gets a stable light color seeded by its name
    val randomColors = remember(genres) {
        genres.associateWith {
            // Seeding with the name's hash gives each genre the same color on every recomposition
            // and launch. Duplicate names share one map entry.
            val rnd = Random(it.hashCode())
            Color(
                (rnd.nextInt(156) + 100) / 255f,
                (rnd.nextInt(156) + 100) / 255f,
                (rnd.nextInt(156) + 100) / 255f
            )
        }
    }

    // Only the flag and the list restart this effect. A change to isTV alone does not.
    LaunchedEffect(requestFocusOnFirst, genres) {
        if (requestFocusOnFirst && isTV && genres.isNotEmpty()) {
            // The wait gives the grid time to lay out the first item. If its requester is still
            // unattached, requestFocus throws IllegalStateException, which is ignored.
            delay(300)
            try { firstItemFocusRequester.requestFocus() } catch (e: IllegalStateException) { /* ignore */ }
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.padding(16.dp)
    ) {
        itemsIndexed(genres) { index, genre ->
            genreGridItem(
                genre = genre,
                index = index,
                randomColors = randomColors,
                firstItemFocusRequester = firstItemFocusRequester,
                onGenreTap = onGenreTap,
                isTV = isTV
            )
        }
    }
}

@Composable
fun rememberCategoryIds(): Triple<List<Int>, List<Int>, List<Int>> {
    val context = LocalContext.current
    // Prefs are read once and later edits aren't picked up. Non-numeric ids are dropped, and list
    // order follows the set's unspecified iteration order.
    return remember {
        val pref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val movies = pref.getStringSet("moviesIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        val series = pref.getStringSet("seriesIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        val channels = pref.getStringSet("channelsIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        Triple(movies, series, channels)
    }
}

@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = message, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}
