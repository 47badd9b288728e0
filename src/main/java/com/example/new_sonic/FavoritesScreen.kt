/*
 * Shows the user's saved favorite channels, movies and series as grids of cards that lead on
 * through the nav controller. FavoritesScreen starts one effect that calls loadFavorites to read
 * id lists from the "AppPrefs" shared preferences. It then passes those ids to fetchDetails, which
 * asks ApiService for each item's detail map. Both steps run on the IO dispatcher, and their
 * results go into the screen's remembered state, which picks between a spinner, an empty message
 * or the sections. navigateToChannelPlayerFavSearch packs a channel and its list into JSON query
 * arguments of a "playChannel" route.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Renders one of three states over a cropped background image, under a transparent Scaffold and
 * top bar: a red spinner while isLoading is true, a message when all three id lists are empty, or
 * a scrolling column with one header and grid for each non-empty category.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(navController: NavController) {
    val context = LocalContext.current
    // Because of remember, isTvDevice is checked once while the screen stays composed; the flag
    // picks column counts, paddings and font sizes throughout.
    val isTV = remember { isTvDevice(context) }
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the same ApiService instance survives recomposition and is the one passed to
    // fetchDetails.
    val apiService = remember { ApiService(context) }
    // The three category id lists go to fetchDetails, which forwards the movie and series lists to
    // the ApiService lookups.
    val (moviesIds, seriesIds, channelsIds) = rememberCategoryIds()

    // State variables
    var favoriteChannels by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Each favorite list keeps the order loadFavorites returned, and rendering walks these lists,
    // so grid order follows them.
    var favoriteMovies by remember { mutableStateOf<List<Int>>(emptyList()) }
    var favoriteSeries by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Detail maps are keyed by item id; an id with no entry is skipped when its grid is built.
    var channelDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }
    var movieDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }
    var seriesDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }
    // Starts true so the first frame shows the spinner rather than the empty-favorites message.
    var isLoading by remember { mutableStateOf(true) }

    // Load favorite ids, then their details; loading ends even on failure
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once while the screen stays in composition, and each
        // state assignment here triggers recomposition.
        try {
            val (channels, movies, series) = loadFavorites(context)
            favoriteChannels = channels
            favoriteMovies = movies
            favoriteSeries = series

            // fetchDetails catches its own exceptions and returns three empty maps; in that case
            // the ids are set but every grid is empty.
            val (chDetails, mvDetails, srDetails) = fetchDetails(
                context, apiService, moviesIds, seriesIds, channelsIds,
                channels, movies, series
            )
            channelDetails = chDetails
            movieDetails = mvDetails
            seriesDetails = srDetails
        } catch (e: Exception) {
            Log.e("FavoritesScreen", "Error loading favorites", e)
        } finally {
            // Without this, a thrown exception would leave the spinner showing forever.
            isLoading = false
        }
    }

    // Judged from the id lists, not the details, so favorites whose details failed still count and
    // the empty message is not shown.
    val hasNoFavorites = favoriteSeries.isEmpty() && favoriteChannels.isEmpty() && favoriteMovies.isEmpty()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Background image
        Image(
            painter = painterResource(id = R.drawable.home_background),
            contentDescription = "Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { TopBarTitle(isTV) },
                    navigationIcon = { TopBarNavigationIcon(navController, isTV) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            },
            containerColor = Color.Transparent
        ) { paddingValues ->
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.Red)
                }
            } else if (hasNoFavorites) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(top = 48.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "No items in favorites",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                    Text(
                        text = "Please add some elements!",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                }
            } else {
                // A LazyVerticalGrid inside a verticalScroll column cannot take unbounded height,
                // which is why GridItemList sets an explicit height.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = if (isTV) 12.dp else 10.dp)
                        .padding(top = 48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (favoriteChannels.isNotEmpty()) {
                        // The total counts saved ids, while the grid below shows only ids with
                        // fetched details, so the two numbers can differ.
                        SectionHeader("CHANNELS", favoriteChannels.size, isTV)
                        // mapNotNull drops ids missing from channelDetails; for example, ids [3,
                        // 9] with only 3 fetched yield one card.
                        GridItemList(
                            items = favoriteChannels.mapNotNull { channelDetails[it] },
                            isTv = isTV
                        ) { item -> ChannelCard(item, navController, isTV) }
                        Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
                    }

                    if (favoriteMovies.isNotEmpty()) {
                        SectionHeader("MOVIES", favoriteMovies.size, isTV)
                        GridItemList(
                            items = favoriteMovies.mapNotNull { movieDetails[it] },
                            isTv = isTV
                        ) { item -> MovieCard(item, navController, isTV) }
                        Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
                    }

                    if (favoriteSeries.isNotEmpty()) {
                        SectionHeader("SERIES", favoriteSeries.size, isTV)
                        GridItemList(
                            items = favoriteSeries.mapNotNull { seriesDetails[it] },
                            isTv = isTV
                        ) { item -> SeriesCard(item, navController, isTV) }
                    }
                }
            }
        }
    }
}

/**
 * Lays out a row with the category title in a purple-to-light-blue horizontal gradient on the left
 * and a dimmed "Total: n" on the right; TV gets larger text and padding.
 */
@Composable
fun SectionHeader(title: String, count: Int, isTV: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (isTV) 8.dp else 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFB388FF),
                        Color(0xFF81D4FA)
                    )
                )
            )
        )
        Text(
            text = "Total: $count",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = if (isTV) 14.sp else 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Fixed-column grid for any item type: 6 columns on TV, 4 otherwise, with each item drawn by the
 * caller's itemCard.
 */
@Composable
fun <T> GridItemList(
    items: List<T>,
    isTv: Boolean,
    itemCard: @Composable (item: T) -> Unit
) {
    val gridCells = GridCells.Fixed(if (isTv) 6 else 4)
    // The height reserves items.size / columns + 1 rows of 220dp on TV or 180dp elsewhere; 5 phone
    // items give (5 / 4 + 1) * 180 = 360dp, and 8 give (2 + 1) * 180 = 540dp.
    LazyVerticalGrid(
        columns = gridCells,
        modifier = Modifier
            .fillMaxWidth()
            .height(((items.size / (if (isTv) 6 else 4) + 1) * (if (isTv) 220 else 180)).dp),
        contentPadding = PaddingValues(vertical = if (isTv) 8.dp else 6.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 10.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (isTv) 10.dp else 8.dp)
    ) {
        // Items are indexed with no key, so cards are identified by their position.
        items(items.size) { index -> itemCard(items[index]) }
    }
}

/**
 * Reads the three favorite lists on the IO dispatcher and returns them in the order (channels,
 * movies, series), which is how FavoritesScreen destructures them.
 */
suspend fun loadFavorites(context: Context): Triple<List<Int>, List<Int>, List<Int>> = withContext(Dispatchers.IO) {
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    // Get channels List<Int>
    val channelString = prefs.getString("channelsFavorite", "[]") ?: "[]"
    // Channels are stored as a JSON array string that defaults to "[]", while movies and series
    // are stored as string sets.
    val channels = parseIds(channelString)

    // Get movies List<Int>
    val movieSet: Set<String> = prefs.getStringSet("movies", emptySet()) ?: emptySet()
    // Set entries that are not integers are dropped; because the source is a Set, this code does
    // not fix the order of the result.
    val movies: List<Int> = movieSet.mapNotNull { it.toIntOrNull() }

    // Get series List<Int>
    val seriesSet: Set<String> = prefs.getStringSet("series", emptySet()) ?: emptySet()
    val series: List<Int> = seriesSet.mapNotNull { it.toIntOrNull() }

    // Log
    Log.d("FavoritesLoader", "Movies: $movies")
    Log.d("FavoritesLoader", "Series: $series")
    Log.d("FavoritesLoader", "Channels: $channels")

    return@withContext Triple(channels, movies, series)
}

/**
 * Turns a JSON array into ints and returns an empty list if the whole string is not a valid array.
 */
private fun parseIds(jsonString: String): List<Int> {
    return try {
        val jsonArray = JSONArray(jsonString)
        (0 until jsonArray.length()).mapNotNull {
            try {
                // getString also returns numeric elements as text, so both ["5"] and [5] give 5;
                // an element such as "abc" fails toInt and is skipped.
                jsonArray.getString(it).toInt()
            } catch (e: Exception) {
                null
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Fetches details one ApiService call per id, in sequence, inside a single try, so an exception
 * from any call discards all three results.
 */
suspend fun fetchDetails(
    context: Context,
    apiService: ApiService,
    moviesIds: List<Int>,
    seriesIds: List<Int>,
    channelsIds: List<Int>,
    channels: List<Int>,
    movies: List<Int>,
    series: List<Int>
): Triple<Map<Int, Map<String, Any>>, Map<Int, Map<String, Any>>, Map<Int, Map<String, Any>>> =
    withContext(Dispatchers.IO) {
        // Channel lookups that return null are left out of the map, while every movie and series
        // id gets an entry through associateWith.
        try {
            Log.d("FetchDetails-Channels", "Channels list: $channels")
            Log.d("FetchDetails-Movies", "Movies list: $movies")
            Log.d("FetchDetails-Series", "Series list: $series")

            // Fetch channel details
            val channelDetails = channels.mapNotNull { id ->
                apiService.getChannelDetails(id)?.let { id to it }
            }.toMap()

            // Fetch movie details
            val movieDetails = movies.associateWith { id ->
                apiService.getMovieDetails(id, moviesIds)
            }

            // Fetch series details
            val seriesDetails = series.associateWith { id ->
                apiService.getSeriesDetails(id, seriesIds)
            }

            Log.d("FetchDetails-Channels", "Channels list: $channelDetails")
            Log.d("FetchDetails-Movies", "Movies list: $movieDetails")
            Log.d("FetchDetails-Series", "Series list: $seriesDetails")

            // Returned in channel, movie, series order to match the destructuring in
            // FavoritesScreen.
            Triple(channelDetails, movieDetails, seriesDetails)
        } catch (e: Exception) {
            Log.e("FetchDetails-Error", "Failed to fetch details", e)
            Triple(emptyMap(), emptyMap(), emptyMap()) // Retorna mapas vacíos en caso de error
        }
    }

/**
 * Builds a "playChannel" route from the chosen item, its whole list, the category name and id, and
 * isFavoriteOrSearch=true, then navigates; any exception is logged and no navigation happens.
 */
fun navigateToChannelPlayerFavSearch(
    navController: NavController,
    item: Map<String, Any>,
    categoryName: String,
    items: List<Map<String, Any>>,
    categoryId: Int
) {
    try {
        // Copia de la lista
        val windowedItems = ArrayList<Map<String, Any>>(items) // ¡Nueva instancia!

        // Serializar datos JSON
        val itemJson = Gson().toJson(item)
        // Gson turns the list copy into a JSON array of objects, which the route carries in full.
        val itemsJson = Gson().toJson(windowedItems)

        // Uri.encode escapes the JSON and the name so characters such as & and ? cannot break the
        // query string; categoryId is an Int and needs no encoding.
        val route = "playChannel?item=${Uri.encode(itemJson)}&items=${Uri.encode(itemsJson)}" +
                "&category=${Uri.encode(categoryName)}&categoryId=$categoryId&isFavoriteOrSearch=true"

        navController.navigate(route)
    } catch (e: Exception) {
        Log.e("Navigation", "Failed to navigate to channel player: ${e.message}")
    }
}
