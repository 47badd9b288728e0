/*
 * Shows the details of one movie or series, chosen by the navigation arguments, along with the
 * smaller composables that build that screen. ItemDetails fetches a raw map through ApiService
 * once for each itemId and itemType. It shows a spinner while the map is null and a message when
 * the map is empty. Otherwise it converts the map with mapToMediaItem and lays out the cover,
 * facts, action buttons, seasons, cast and similar items. SeasonsAndEpisodes owns the selected
 * season and the episode list's scroll position. The trailer overlay is shown through the
 * showTrailer flag and closes through its callback. Play and episode clicks leave the screen by
 * building routes with query arguments.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.launch

/**
 * These colors are shared by every screen in this file. DetailsBackground fills whole screens, and
 * CardColor sits behind images, buttons and unselected season chips.
 */
private val DetailsBackground = Color(0xFF0D1B2A)
private val CardColor = Color(0xFF1A2942)

/**
 * A movie or series from its route: cover and facts, Play (movies), the trailer, the favorite
 * toggle, the cast, the seasons and episodes (series) and similar items.
 */
@Composable
fun ItemDetails(navController: NavController) {
    val context = LocalContext.current
    // Remembered, so the device check runs once while the screen stays in composition and not on
    // every recomposition.
    val isTV = remember { context.isTvDevice() }
    // Remembered, so the LaunchedEffect below and any recomposition use the same ApiService
    // instance.
    val apiService = remember { ApiService(context) }
    val scope = rememberCoroutineScope()
    // The arguments are read once, when the screen first composes. Every value below falls back to
    // its default only when there is no bundle at all.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // With a bundle present but no "itemId" key, Bundle.getInt returns 0, not -1. The -1 appears
    // only when the arguments are null.
    val itemId = arguments?.getInt("itemId") ?: -1
    val itemType = arguments?.getString("itemType") ?: "movies"
    val fromTmdb = arguments?.getBoolean("fromTmdb") ?: false
    // Null unless the caller passed a season. SeasonsAndEpisodes then falls back to the first
    // season.
    val lastWatchedSeason = arguments?.getString("lastWatchedSeason")
    // A value of -1 here means no episode to jump to. SeasonsAndEpisodes raises it to 0 before
    // using it as a scroll index.
    val lastWatchedEpisode = arguments?.getInt("lastWatchedEpisode") ?: -1
    val spacetoon = arguments?.getBoolean("spacetoon") ?: false
    // Only the first two id lists are used, and each is handed to the matching details call below.
    val (moviesIds, seriesIds, _) = rememberCategoryIds()

    // This value has three states. Null means still loading, an empty map means the item is not
    // available, and any other map is rendered as details.
    var data by remember { mutableStateOf<Map<String, Any>?>(null) }
    var showTrailer by remember { mutableStateOf(false) }
    // The favorite flag comes from the "AppPrefs" string set named after the lower-cased type. For
    // example, movie 42 is a favorite when the "movies" set contains "42". A missing set counts as
    // false through the == true check. The flag is read only once per screen.
    val isFavorite = remember {
        mutableStateOf(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            .getStringSet(itemType.lowercase(), emptySet())?.contains(itemId.toString()) == true)
    }

    // The effect reruns whenever itemId or itemType changes. Data keeps its old map until the new
    // result replaces it. Any type other than "series" is fetched as a movie.
    LaunchedEffect(itemId, itemType) {
        data = if (itemType == "series") apiService.getSeriesDetails(itemId, seriesIds, fromTmdb)
        else apiService.getMovieDetails(itemId, moviesIds)
    }

    Box(Modifier.fillMaxSize().background(DetailsBackground)) {
        // Copying the delegated state into a local val lets the when branches smart-cast it to a
        // non-null map.
        val raw = data
        when {
            // The spinner shows until the LaunchedEffect assigns a result.
            raw == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            raw.isEmpty() -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("This item is not available", color = Color.White, fontSize = 18.sp)
                Spacer(Modifier.height(16.dp))
                NavigateBackCardContent(navController, isTV)
            }
            else -> {
                // Keyed on raw, so mapToMediaItem runs again only when a new map arrives, not on
                // every recomposition.
                val details = remember(raw) { mapToMediaItem(raw) }
                // The title falls back from displayName to title, then to an empty string, which
                // still serves as the image description and the navigation name.
                val name = details.displayName ?: details.title ?: ""
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    NavigateBackCardContent(navController, isTV)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The cover source is tried in order: cover, then movieImage, then
                        // coverBig.
                        AsyncImage(
                            model = details.cover ?: details.movieImage ?: details.coverBig,
                            contentDescription = name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.width(140.dp).height(210.dp).clip(RoundedCornerShape(12.dp)).background(CardColor)
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(name, color = Color.White, fontSize = 24.sp)
                            // listOfNotNull drops every missing fact, so absent fields leave no
                            // blank lines. A rating of 7.46 shows as "★ 7.5". Runtime falls back
                            // to episodeRuntime, so 45 shows as "45 min".
                            listOfNotNull(
                                details.genre,
                                details.rating?.let { "★ %.1f".format(it) },
                                details.releaseDate,
                                details.director?.let { "Director: $it" },
                                (details.runtime ?: details.episodeRuntime)?.let { "$it min" }
                            ).forEach { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp) }
                            details.plot?.let { Text(it, color = Color.White, fontSize = 14.sp) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Play appears only when the type is exactly "movies". Series are played
                        // per episode through SeasonsAndEpisodes instead.
                        if (itemType == "movies") {
                            ActionButton(isTV, Icons.Default.PlayArrow, "Play") {
                                // The movie travels as Gson JSON holding id, displayName and
                                // sourceUrl. Uri.encode escapes its quotes, braces and colons so
                                // the whole object stays one query argument.
                                val item = Gson().toJson(mapOf("id" to details.id, "displayName" to name, "sourceUrl" to details.sourceUrl))
                                navController.navigate("playMovie?item=${Uri.encode(item)}")
                            }
                        }
                        // The trailer button is the only place that sets showTrailer to true, so
                        // the player opens only for a non-empty trailer id.
                        if (!details.youtubeTrailer.isNullOrEmpty()) {
                            ActionButton(isTV, Icons.Default.Theaters, "Trailer") { showTrailer = true }
                        }
                        // The icon and label are recomposed from isFavorite.value, the same state
                        // object handed to FavoriteToggler on click.
                        ActionButton(
                            isTV,
                            if (isFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            if (isFavorite.value) "Remove from favorites" else "Add to favorites"
                        ) {
                            // The toggle runs in this composition's scope, so it is cancelled if
                            // the screen leaves composition before it finishes.
                            scope.launch { FavoriteToggler(context, itemType, itemId, isFavorite).toggle() }
                        }
                    }
                    if (itemType == "series") {
                        // An episode click builds the series route from the clicked season key and
                        // episode index. It also forwards the spacetoon flag received on arrival.
                        // The series name is URI-encoded because it may contain spaces or
                        // ampersands.
                        SeasonsAndEpisodes(raw, name, details.cover ?: "", isTV, lastWatchedSeason, lastWatchedEpisode) { season, episode ->
                            navController.navigate(
                                "playSerie?serieId=$itemId&serieName=${Uri.encode(name)}&season=$season&episodeIndex=$episode&spacetoon=$spacetoon"
                            )
                        }
                    }
                    // A null actor list is treated as empty, so the Cast heading appears only when
                    // there is at least one actor.
                    val actors = details.actors.orEmpty()
                    if (actors.isNotEmpty()) {
                        Text("Cast", color = Color.White, fontSize = 18.sp)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // ActorListItemContent receives the whole list and the position rather
                            // than the actor itself.
                            itemsIndexed(actors) { index, _ -> ActorListItemContent(actors, index, isTV, navController, itemType) }
                        }
                    }
                    val similar = details.similarItems.orEmpty()
                    if (similar.isNotEmpty()) {
                        Text("Similar", color = Color.White, fontSize = 18.sp)
                        // SimilarItemContent is called once, outside the LazyRow. The value it
                        // returns is then invoked for each item with the item scope and index.
                        val similarContent = SimilarItemContent(details, isTV, itemType, navController)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            itemsIndexed(similar) { index, _ -> similarContent(this, index) }
                        }
                    }
                }
                // The trailer is drawn after the Column inside the same Box, so it stacks over the
                // details and covers them until closed.
                if (showTrailer) TrailerPlayer(details.youtubeTrailer ?: "") { showTrailer = false }
            }
        }
    }
}

/**
 * Wraps ActionButtonContent in an AdaptiveFocusableCard that receives the click. The rounded
 * CardColor pill around the content forms the button's visible shape.
 */
@Composable
private fun ActionButton(isTV: Boolean, icon: ImageVector, text: String, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
        Box(Modifier.clip(RoundedCornerShape(20.dp)).background(CardColor).padding(horizontal = 16.dp, vertical = 10.dp)) {
            ActionButtonContent(icon, isTV, Color.White, null, text, Color.White)
        }
    }
}

// The seasons of a series (its "seasons" keys) and the episodes of the one selected.
@Suppress("UNCHECKED_CAST")
@Composable
private fun SeasonsAndEpisodes(
    raw: Map<String, Any>,
    serieName: String,
    serieImage: String,
    isTV: Boolean,
    lastWatchedSeason: String?,
    lastWatchedEpisode: Int,
    onEpisodeSelected: (Int, Int) -> Unit
) {
    // A missing "seasons" entry, or one that is not a map, becomes an empty map. The method then
    // returns before drawing anything.
    val seasons = (raw["seasons"] as? Map<String, Any>).orEmpty()
    // The season order follows the map's own key iteration order.
    val seasonKeys = seasons.keys.toList()
    if (seasonKeys.isEmpty()) return
    // The last watched season is preselected. indexOf gives -1 when that season is null or absent,
    // and coerceAtLeast turns it into 0, the first season. For example, keys ["1","2","3"] with
    // "2" start at index 1.
    var selectedSeasonIndex by remember { mutableStateOf(seasonKeys.indexOf(lastWatchedSeason).coerceAtLeast(0)) }
    val seasonKey = seasonKeys[selectedSeasonIndex]
    // Episodes missing for the selected key, or not stored as a list, give an empty row.
    val episodes = (seasons[seasonKey] as? List<Map<String, Any>>).orEmpty()
    // The initial scroll index applies only if the first selected season is the last watched one.
    // For example, season "2" with episode 5 opens scrolled to item 5, while -1 opens at 0.
    // rememberLazyListState uses this value only when first created.
    val episodesState = rememberLazyListState(if (seasonKey == lastWatchedSeason) lastWatchedEpisode.coerceAtLeast(0) else 0)
    // Switching to any other season scrolls the episodes back to the start. Returning to the last
    // watched season keeps the current position instead of jumping back.
    LaunchedEffect(seasonKey) { if (seasonKey != lastWatchedSeason) episodesState.scrollToItem(0) }

    Text("Seasons", color = Color.White, fontSize = 18.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip receives the selected index and a setter. Tapping a chip changes
        // selectedSeasonIndex, which recomposes both rows.
        itemsIndexed(seasonKeys) { index, _ ->
            SeasonItemContent(selectedSeasonIndex, seasonKeys.map { "Season $it" }, isTV, { selectedSeasonIndex = it }, index)
        }
    }
    Text("Episodes of $serieName", color = Color.White, fontSize = 18.sp)
    LazyRow(state = episodesState, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The season key travels with each episode so that onEpisodeSelected can report the season
        // together with the episode index.
        itemsIndexed(episodes) { index, _ -> EpisodeItemContent(episodes, serieImage, isTV, onEpisodeSelected, seasonKey, index) }
    }
}

/**
 * A season chip. When selected, it switches to black text on a highlight background. Unselected
 * chips use white text on CardColor.
 */
@Composable
fun SeasonButton(label: String, isSelected: Boolean, isTV: Boolean, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
        Text(
            label,
            color = if (isSelected) Color.Black else Color.White,
            fontSize = 14.sp,
            modifier = Modifier.clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) Color(0xFFFFD046) else CardColor)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}

/**
 * A card for one episode from the raw episode map, with the number supplied by the caller.
 */
@Composable
fun EpisodeCard(episode: Map<String, Any>, seasonImage: String, isTV: Boolean, episodeNumber: Int, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
        Column(Modifier.width(160.dp).clip(RoundedCornerShape(12.dp)).background(CardColor)) {
            // The card shows the episode's own image when "episodeImage" is a String, and
            // otherwise falls back to the image passed in for the season.
            AsyncImage(
                model = episode["episodeImage"] as? String ?: seasonImage,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(90.dp)
            )
            Text("Episode $episodeNumber", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            // Any "title" value is shown through toString. A missing title shows an empty line,
            // clipped to one line.
            Text(episode["title"]?.toString() ?: "", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp))
        }
    }
}

/**
 * A fixed 100dp wide card showing the actor's round photo, name and character, each text on one
 * line.
 */
@Composable
fun ActorCard(actor: Actor, isTV: Boolean, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
        Column(Modifier.width(100.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = actor.profilePath,
                contentDescription = actor.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(80.dp).clip(CircleShape).background(CardColor)
            )
            Text(actor.name, color = Color.White, fontSize = 13.sp, maxLines = 1)
            Text(actor.character, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 1)
        }
    }
}

// The YouTube trailer over the details, until closed.
@Composable
private fun TrailerPlayer(videoId: String, onClose: () -> Unit) {
    // The lifecycle of the hosting screen, handed to the player view's releaser when the view is
    // created.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The state starts as Loading and is replaced only by the listener callbacks below, which
    // drive the overlay under the player.
    var state by remember { mutableStateOf<YouTubePlayerState>(YouTubePlayerState.Loading) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per composition of AndroidView, so the observer and listener are
        // attached a single time for this view.
        AndroidView(
            factory = { context ->
                YouTubePlayerView(context).apply {
                    // The view is given to a YouTubePlayerReleaser that is added as an observer of
                    // this lifecycle.
                    lifecycle.addObserver(YouTubePlayerReleaser(this))
                    addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                        // The video is loaded only once the player reports ready, starting at 0
                        // seconds.
                        override fun onReady(youTubePlayer: YouTubePlayer) {
                            state = YouTubePlayerState.Ready
                            youTubePlayer.loadVideo(videoId, 0f)
                        }

                        override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {
                            // Only PLAYING changes the state. Pausing or buffering leaves the last
                            // value, so the spinner does not come back.
                            if (playerState == PlayerConstants.PlayerState.PLAYING) state = YouTubePlayerState.Playing
                        }

                        override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                            // The player error's enum name is shown to the user as the reason.
                            state = YouTubePlayerState.Error(error.name)
                        }
                    })
                }
            },
            modifier = Modifier.fillMaxSize().padding(32.dp)
        )
        // The spinner shows only while Loading and the message only on an error. Ready and Playing
        // leave the player uncovered.
        when (val current = state) {
            YouTubePlayerState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is YouTubePlayerState.Error -> Text("Trailer unavailable: ${current.message}", color = Color.White, modifier = Modifier.align(Alignment.Center))
            else -> Unit
        }
        // The Close button is declared after the player view, so it is drawn above it in the
        // top-right corner.
        Button(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) { Text("Close trailer") }
    }
}

/**
 * The actor from its route ("actorJson", an [Actor] as JSON): picture, name and character, with a
 * way back to the details it came from.
 */
@Composable
fun ActorDetails(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    // The actor is parsed once. A missing argument, or JSON that Gson fails to parse, leaves the
    // actor null and shows the fallback message.
    val actor = remember {
        navController.currentBackStackEntry?.arguments?.getString("actorJson")
            ?.let { runCatching { Gson().fromJson(it, Actor::class.java) }.getOrNull() }
    }
    Column(
        Modifier.fillMaxSize().background(DetailsBackground).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Box spans the full width and keeps the back card at its start. Without it, the
        // column's centring would put the card in the middle.
        Box(Modifier.fillMaxWidth()) { NavigateBackCardContent(navController, isTV) }
        if (actor == null) {
            Text("This actor is not available", color = Color.White, fontSize = 18.sp)
        } else {
            AsyncImage(
                model = actor.profilePath,
                contentDescription = actor.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(160.dp).clip(CircleShape).background(CardColor).border(2.dp, Color.White, CircleShape)
            )
            Text(actor.name, color = Color.White, fontSize = 24.sp)
            Text("as ${actor.character}", color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
        }
    }
}
