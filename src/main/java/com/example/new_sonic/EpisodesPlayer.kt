/*
 * Plays one episode of a series and lets the viewer move between its seasons and episodes without
 * leaving the screen. The series details load first and pick the starting season and episode.
 * Choosing an episode resolves its address into playUrl, and every new playUrl tears down the
 * current player and builds a fresh one. The screen polls that player for position and duration,
 * draws its video, and overlays either the control bar or the episode menu according to uiState.
 * Taps and remote keys move uiState between these views, and a timer hides the bar again. Where
 * each series was left is kept as JSON in shared preferences.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.example.new_sonic.utils.formatTime
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Background shared by the control bar and the episode menu.
 */
private val EpisodesPanel = Color(0xE6071934)

/**
 * The series player: the chosen season's episode on the player Settings chose for movies and
 * series; a tap (OK on TV) shows the control bar, whose episode menu lists the seasons and their
 * episodes. A Spacetoon episode that is an HLS master playlist offers its variants to choose from.
 */
@Composable
fun ComposeEpisodes(serieId: Int, serieName: String, seasonNumber: Int, episodeIndex: Int, navController: NavController, spacetoon: Boolean) {
    val context = LocalContext.current
    val isTv = remember { isTvDevice(context) }
    val apiService = remember { ApiService(context) }
    val scope = rememberCoroutineScope()
    // Read once when the screen is first composed, so a change in Settings applies only the next
    // time this screen opens.
    val playerType = remember { PlayerPreferences.getPlayerTypeForMoviesSeries(context) }
    // Only the second of the three remembered id lists is needed here; it is passed to the
    // series-details request.
    val (_, seriesIds, _) = rememberCategoryIds()

    val seasons = remember { mutableStateOf<List<SeasonItem>>(emptyList()) }
    val selectedSeason = remember { mutableStateOf<SeasonItem?>(null) }
    val selectedEpisode = remember { mutableStateOf<EpisodeItem?>(null) }
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val libVLC = remember { mutableStateOf<LibVLC?>(null) }
    val hideUiJob = remember { mutableStateOf<Job?>(null) }
    val uiState = remember { mutableStateOf(SerieUIState.NONE) }
    val audioTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    // Filled only when spacetoon is set and the episode's address turns out to be a master
    // playlist; otherwise it stays empty.
    var qualities by remember { mutableStateOf<List<QualityOption>>(emptyList()) }
    // Every change of this value rebuilds the player, whether it comes from a new episode or a
    // quality choice.
    var playUrl by remember { mutableStateOf<String?>(null) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Starts true because each newly built player is started with play().
    var isPlaying by remember { mutableStateOf(true) }
    // Cycles 0, 1, 2 through the aspect button. ExoPlayer maps it to fit, fill and zoom, and VLC
    // maps 0 to best fit and the rest to scale 1.
    var aspectIndex by remember { mutableIntStateOf(0) }
    var speed by remember { mutableFloatStateOf(1f) }
    // Names the open dialog as "speed", "tracks" or "quality"; null means no dialog is shown.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Keyed on playUrl, so the chosen audio and subtitle tracks reset whenever a new address
    // builds a new player with its own tracks.
    var activeAudioTrack by remember(playUrl) { mutableStateOf<TrackInfo?>(null) }
    var activeSubtitleTrack by remember(playUrl) { mutableStateOf<TrackInfo?>(null) }
    // Gives the screen's root box focus whenever nothing is overlaid, so its key handler gets the
    // remote's keys.
    val rootFocusRequester = remember { FocusRequester() }

    LaunchedEffect(serieId) {
        // Runs once per serieId. The playback screen is not waiting on this call, because
        // selectedEpisode stays null until it returns.
        val raw = apiService.getSeriesDetails(serieId, seriesIds, false)
        seasons.value = seasonItems(raw)
        // The season is chosen by list position, with the first season as fallback. For example,
        // seasonNumber 5 with three seasons starts on the first season.
        selectedSeason.value = seasons.value.getOrNull(seasonNumber) ?: seasons.value.firstOrNull()
        // The same fallback applies within the season. An out-of-range episodeIndex plays its
        // first episode, and a season with no episodes leaves selectedEpisode null.
        selectedEpisode.value = selectedSeason.value?.episodes?.let { it.getOrNull(episodeIndex) ?: it.firstOrNull() }
    }

    // Each episode's address: as given, or for Spacetoon its playlist's variants to choose from.
    LaunchedEffect(selectedEpisode.value) {
        // Nothing plays until the details effect has chosen an episode.
        val episode = selectedEpisode.value ?: return@LaunchedEffect
        // Cleared first so the quality button cannot show the previous episode's variants while
        // the new address resolves.
        qualities = emptyList()
        // Without spacetoon the source URL plays as is. With it, a playlist yields its variants
        // but still plays the master playlist's own final URL, and a failed fetch falls back to
        // the source URL.
        playUrl = if (!spacetoon) episode.sourceUrl else when (val content = resolveContent(apiService, episode.sourceUrl)) {
            is ContentResult.M3U8Content -> detectQualities(content).let { qualities = it.qualities.orEmpty(); it.finalUrl }
            is ContentResult.VideoContent -> content.finalUrl
            is ContentResult.Error -> episode.sourceUrl
        }
    }

    // The steps run in order: the old players are released, the holders are nulled, and only then
    // is the new player built. The VLC player is stopped and detached from its layout before it
    // and then its LibVLC instance are released.
    LaunchedEffect(playUrl) {
        val url = playUrl ?: return@LaunchedEffect
        exoPlayer.value?.release()
        mediaPlayer.value?.let { it.stop(); it.detachViews(); it.release() }
        libVLC.value?.release()
        // Nulling the holders also restarts the position polling and makes the video views pick up
        // the new player on recomposition.
        exoPlayer.value = null
        mediaPlayer.value = null
        libVLC.value = null
        when (playerType) {
            PlayerType.EXO_PLAYER -> exoPlayer.value = ExoPlayer.Builder(context).build().apply {
                // The listener is given the track holders so the tracks dialog can list what this
                // player offers.
                addListener(EpisodesPlayerListener(audioTracks, subtitleTracks))
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                play()
            }
            PlayerType.VLC_PLAYER -> {
                // The network caching option is given to the LibVLC instance, and every VLC player
                // built here uses that instance.
                val vlc = LibVLC(context, arrayListOf("--network-caching=1500"))
                libVLC.value = vlc
                mediaPlayer.value = MediaPlayer(vlc).apply {
                    // The track holders are handed to the VLC player here, as the listener is for
                    // ExoPlayer.
                    listTracksOnPlaying(audioTracks, subtitleTracks)
                    setMedia(Media(vlc, Uri.parse(url)))
                    play()
                }
            }
        }
        // Set again because the previous player may have been paused when the address changed.
        isPlaying = true
    }

    // Keyed on both holders, so the polling loop restarts for each new player and reads nothing
    // from a released one. It samples twice a second.
    LaunchedEffect(exoPlayer.value, mediaPlayer.value) {
        while (true) {
            // ExoPlayer reports a negative duration until it is known, so the value is clamped to
            // 0. The slider and time labels then start from 0.
            exoPlayer.value?.let { position = it.currentPosition; duration = it.duration.coerceAtLeast(0) }
            // VLC time and length are in milliseconds, like ExoPlayer's, so both feed the same
            // position and duration.
            mediaPlayer.value?.let { position = it.time; duration = it.length }
            delay(500)
        }
    }

    // Paused while the app is left, and played again on return if it played.
    LifecycleAwarePlayer(playerType, exoPlayer.value, mediaPlayer.value, isPlaying, isPipMode = false)

    // With nothing shown, the remote's keys go to the screen's own handler.
    LaunchedEffect(uiState.value) { if (uiState.value == SerieUIState.NONE) rootFocusRequester.requestFocus() }

    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once for the screen's lifetime. The state holders are passed
        // rather than their values, so whatever it does when the screen leaves sees the episode,
        // season and players current at that moment.
        EpisodesSaveAndReleaseEffect(this, selectedEpisode, selectedSeason, serieId, context, seasons, exoPlayer, hideUiJob, mediaPlayer, libVLC)
    }

    // Seeks relative to the player's own current position, never below 0. For example, at 4 s,
    // rewinding 10 s lands on 0.
    fun seekBy(ms: Long) {
        exoPlayer.value?.let { it.seekTo((it.currentPosition + ms).coerceAtLeast(0)) }
        mediaPlayer.value?.let { it.setTime((it.time + ms).coerceAtLeast(0)) }
    }
    // Each player is toggled on its real playing state, and the isPlaying flag, which picks the
    // bar's icon and the resume behaviour, is flipped alongside.
    val playPause = {
        exoPlayer.value?.let { if (it.isPlaying) it.pause() else it.play() }
        mediaPlayer.value?.let { if (it.isPlaying) it.pause() else it.play() }
        isPlaying = !isPlaying
    }
    // When the timer fires it hides the bar only if the bar is still shown, so an episode menu
    // opened in the meantime stays open.
    val restartTimer = { restartHideUiTimer(scope, hideUiJob) { if (uiState.value == SerieUIState.BOTTOM_OVERLAY) uiState.value = SerieUIState.NONE } }

    // Taps anywhere cycle the overlays. The key handler is remembered per device type and
    // navController, and the box must be focusable to receive keys through rootFocusRequester.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { cycleEpisodesUiState(uiState, scope, hideUiJob) } }
            .onKeyEvent(remember(isTv, navController) { ComposeEpisodesKeyHandler(isTv, navController, uiState, scope, hideUiJob) })
            .focusRequester(rootFocusRequester)
            .focusable()
    ) {
        when (playerType) {
            // ExoPlayer's own controller is turned off because the screen draws its own bar. The
            // update block runs on recomposition, so aspectIndex changes apply immediately.
            PlayerType.EXO_PLAYER -> AndroidView(
                factory = { StyledPlayerView(it).apply { useController = false } },
                update = {
                    it.player = exoPlayer.value
                    it.resizeMode = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM)[aspectIndex]
                },
                modifier = Modifier.fillMaxSize()
            )
            // The VLC layout is created empty, and the player is attached in update once it
            // exists.
            PlayerType.VLC_PLAYER -> AndroidView(
                factory = { VLCVideoLayout(it) },
                update = { layout ->
                    mediaPlayer.value?.let {
                        // The guard keeps each recomposition from attaching the same player to the
                        // layout again.
                        if (!it.vlcVout.areViewsAttached()) it.attachViews(layout, null, false, false)
                        // A scale of 0 lets VLC fit the video to the layout, and 1 shows it at its
                        // own size.
                        it.setScale(if (aspectIndex == 0) 0f else 1f)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        when (uiState.value) {
            // The title falls back to the series name followed by an empty episode title while no
            // episode is chosen.
            SerieUIState.BOTTOM_OVERLAY -> EpisodesBottomControls(
                title = "$serieName · ${selectedEpisode.value?.title ?: ""}",
                position = position,
                duration = duration,
                isPlaying = isPlaying,
                spacetoon = spacetoon,
                showQualityButton = qualities.size > 1,
                restartUITimer = restartTimer,
                onSeek = { target -> exoPlayer.value?.seekTo(target); mediaPlayer.value?.setTime(target) },
                onExit = { navController.popBackStack() },
                onEpisodeMenuClick = { uiState.value = SerieUIState.SIDE_MENU },
                onBackward10s = { seekBy(-10_000) },
                onPlayPause = playPause,
                onForward10s = { seekBy(10_000) },
                onQualityButtonSelected = { dialog = "quality" },
                onTrackSelection = { dialog = "tracks" },
                onAspectRatioChange = { aspectIndex = (aspectIndex + 1) % 3 },
                onPipClick = {
                    uiState.value = SerieUIState.NONE
                    enterPiPMode(context, { false }, {}, playerType, exoPlayer.value, mediaPlayer.value)
                },
                onPlaybackSpeedClick = { dialog = "speed" },
                onBackPressed = { cycleEpisodesUiState(uiState, scope, hideUiJob) },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
            // indexOf returns -1 when no season is selected, which is clamped to open on the first
            // tab.
            SerieUIState.SIDE_MENU -> EpisodesMenu(
                isTv = isTv,
                seasons = seasons.value,
                initialSeason = seasons.value.indexOf(selectedSeason.value).coerceAtLeast(0),
                current = selectedEpisode.value,
                onEpisodeSelected = { season, episode ->
                    selectedSeason.value = season
                    selectedEpisode.value = episode
                    uiState.value = SerieUIState.NONE
                },
                onBackPressed = { uiState.value = SerieUIState.NONE }
            )
            // Nothing is overlaid, and the root box holds focus.
            SerieUIState.NONE -> Unit
        }

        when (dialog) {
            "speed" -> PlaybackSpeedDialog(speed, { chosen ->
                speed = chosen
                // The speed is applied to whichever player exists and is kept in speed, so the
                // dialog reopens on the current value.
                exoPlayer.value?.setPlaybackParameters(PlaybackParameters(chosen))
                mediaPlayer.value?.setRate(chosen)
            }, { dialog = null }, isTv)
            "tracks" -> TrackSelectionDialog(
                isTv, audioTracks.value, subtitleTracks.value, activeAudioTrack, activeSubtitleTrack,
                onAudioTrackSelected = { activeAudioTrack = it; selectTrack(C.TRACK_TYPE_AUDIO, it, exoPlayer.value, mediaPlayer.value) },
                onSubtitleTrackSelected = { activeSubtitleTrack = it; selectTrack(C.TRACK_TYPE_TEXT, it, exoPlayer.value, mediaPlayer.value) },
                onDismiss = { dialog = null }
            )
            "quality" -> AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text("Quality") },
                text = {
                    Column {
                        // Choosing a variant replaces playUrl, so a new player is built on that
                        // variant's address.
                        qualities.forEach { option ->
                            TextButton(onClick = { playUrl = option.url; dialog = null }) { Text(option.label) }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { dialog = null }) { Text("Close") } }
            )
        }
    }
}

// The "seasons" of a series' info ({"1": [episodes]}) as seasons of episodes.
@Suppress("UNCHECKED_CAST")
private fun seasonItems(raw: Map<String, Any>): List<SeasonItem> =
    (raw["seasons"] as? Map<String, Any>).orEmpty().map { (key, episodes) ->
        SeasonItem(
            seasonName = "Season $key",
            episodes = (episodes as? List<Map<String, Any>>).orEmpty().map {
                // A missing title or source URL becomes an empty string, and a non-string image
                // becomes null. A season entry such as "2" becomes "Season 2", with the seasons in
                // the map's own order.
                EpisodeItem(title = it["title"]?.toString() ?: "", sourceUrl = it["sourceUrl"]?.toString() ?: "", episodeImage = it["episodeImage"] as? String)
            }
        )
    }

// Fetches an address: an HLS playlist comes back with its text, anything else as a video.
private suspend fun resolveContent(apiService: ApiService, url: String): ContentResult = withContext(Dispatchers.IO) {
    // Any failure of the request or of reading its body is caught below and becomes an Error.
    try {
        // execute() blocks, which is why this runs on the IO dispatcher. use closes the response
        // on every path.
        apiService.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val finalUrl = response.request.url.toString()
            val type = response.header("Content-Type").orEmpty()
            // A playlist is recognised by a content type containing "mpegurl", such as
            // application/vnd.apple.mpegurl, or by an address ending in .m3u8.
            if (type.contains("mpegurl", ignoreCase = true) || finalUrl.endsWith(".m3u8")) {
                // The whole body is read as text so detectQualities can parse the variant lines.
                ContentResult.M3U8Content(finalUrl to (response.body?.string() ?: ""))
            } else {
                ContentResult.VideoContent(finalUrl)
            }
        }
    } catch (e: Exception) {
        // The caller treats an Error by playing the episode's original address.
        ContentResult.Error(e.message ?: "Unreachable")
    }
}

// The variants of a master playlist (#EXT-X-STREAM-INF), best first; a media playlist has none.
private fun detectQualities(content: ContentResult.M3U8Content): QualityDetectionResult {
    // Yields the playlist's final URL and its text.
    val (url, text) = content.content
    val lines = text.lines()
    // A #EXT-X-STREAM-INF tag with no address line after it is skipped.
    val options = lines.withIndex().filter { it.value.startsWith("#EXT-X-STREAM-INF") }.mapNotNull { (index, line) ->
        val variant = lines.drop(index + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: return@mapNotNull null
        // A tag without BANDWIDTH sorts last with bandwidth 0.
        val bandwidth = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val resolution = Regex("RESOLUTION=(\\d+x\\d+)").find(line)?.groupValues?.get(1) ?: ""
        // The master's last path segment is replaced by the variant line, and the rest of the
        // master URL is kept. For example, /live/master.m3u8 with "720/index.m3u8" gives
        // /live/720/index.m3u8. "1280x720" is labelled "720p"; with no resolution, 2500000 is
        // labelled "2500 kbps".
        QualityOption(bandwidth, resolution, Uri.parse(url).buildUpon().path(Uri.parse(url).path!!.substringBeforeLast('/') + "/" + variant).build().toString(),
            if (resolution.isNotEmpty()) "${resolution.substringAfter('x')}p" else "${bandwidth / 1000} kbps")
    }.sortedByDescending { it.bandwidth }
    // The master URL is returned as the URL to play, so playback starts on the master playlist
    // until a variant is chosen.
    return QualityDetectionResult(options, url, "application/vnd.apple.mpegurl")
}

/**
 * The control bar: the title, the elapsed and total time, a seek slider and a row of nine round
 * buttons. Keys are routed to EpisodesBottomControlsKeyHandler, which moves focusedIndex along the
 * row and fires the button actions.
 */
@Composable
private fun EpisodesBottomControls(
    title: String,
    position: Long,
    duration: Long,
    isPlaying: Boolean,
    spacetoon: Boolean,
    showQualityButton: Boolean,
    restartUITimer: () -> Unit,
    onSeek: (Long) -> Unit,
    onExit: () -> Unit,
    onEpisodeMenuClick: () -> Unit,
    onBackward10s: () -> Unit,
    onPlayPause: () -> Unit,
    onForward10s: () -> Unit,
    onQualityButtonSelected: () -> Unit,
    onTrackSelection: () -> Unit,
    onAspectRatioChange: () -> Unit,
    onPipClick: () -> Unit,
    onPlaybackSpeedClick: () -> Unit,
    onBackPressed: () -> Unit,
    modifier: Modifier
) {
    val exitFocusRequester = remember { FocusRequester() }
    val isSliderFocused = remember { mutableStateOf(false) }
    // Starts at 3, the Play/Pause button's place in the buttons list below.
    val focusedIndex = remember { mutableIntStateOf(3) }
    val keyHandler = EpisodesBottomControlsKeyHandler(
        restartUITimer, exitFocusRequester, onExit, onEpisodeMenuClick, onBackward10s, onPlayPause, onForward10s, spacetoon,
        showQualityButton, onQualityButtonSelected, onTrackSelection, onAspectRatioChange, onPipClick, onPlaybackSpeedClick, onBackPressed,
        isSliderFocused, focusedIndex
    )
    // The bar takes the remote's keys while it shows.
    LaunchedEffect(Unit) { exitFocusRequester.requestFocus() }
    // The quality button takes the Tracks slot, so the row always has nine entries and every index
    // keeps its meaning for the key handler.
    val withQuality = spacetoon && showQualityButton
    // Each icon is either an ImageVector or a drawable resource id; the drawing below tells them
    // apart.
    val buttons: List<Triple<Any, String, () -> Unit>> = listOf(
        Triple(R.drawable.exit_icon, "Exit", onExit),
        Triple(Icons.Default.List, "Episodes", onEpisodeMenuClick),
        Triple(R.drawable.rewind_10, "Rewind 10s", onBackward10s),
        Triple(if (isPlaying) R.drawable.pause else R.drawable.play, "Play/Pause", onPlayPause),
        Triple(R.drawable.forward_10, "Forward 10s", onForward10s),
        if (withQuality) Triple(Icons.Default.HighQuality, "Quality", onQualityButtonSelected) else Triple(R.drawable.subtitles, "Tracks", onTrackSelection),
        Triple(R.drawable.aspect_ratio, "Aspect Ratio", onAspectRatioChange),
        Triple(R.drawable.picture_in_picture, "PiP Mode", onPipClick),
        Triple(R.drawable.vlc_vitesse, "Speed playback", onPlaybackSpeedClick)
    )
    // The handler sits on the column, so keys reach it from the focused Exit button inside.
    Column(modifier.fillMaxWidth().background(EpisodesPanel).onKeyEvent(keyHandler).padding(12.dp)) {
        Text(title, color = Color.White, fontSize = 18.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(formatTime(position), color = Color.White, fontSize = 13.sp)
            Text(formatTime(duration), color = Color.White, fontSize = 13.sp)
        }
        // The range is at least 0..1, so a duration of 0 still gives the slider a valid range.
        // Every drag step seeks and keeps the bar from hiding.
        Slider(value = position.toFloat(), onValueChange = { onSeek(it.toLong()); restartUITimer() }, valueRange = 0f..duration.coerceAtLeast(1).toFloat())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            buttons.forEachIndexed { index, (icon, description, onClick) ->
                Box(
                    Modifier.size(44.dp)
                        .then(if (index == 0) Modifier.focusRequester(exitFocusRequester).focusable() else Modifier)
                        .border(2.dp, if (index == focusedIndex.intValue) Color.White else Color.Transparent, CircleShape)
                        .clickable { restartUITimer(); onClick() },
                    contentAlignment = Alignment.Center
                ) {
                    when (icon) {
                        is ImageVector -> Icon(icon, contentDescription = description, tint = Color.White)
                        else -> Icon(painterResource(icon as Int), contentDescription = description, tint = Color.White, modifier = Modifier.size(28.dp))
                    }
                }
            }
        }
    }
}

// The seasons as tabs above the episodes of the one shown; a tap (OK on TV) plays an episode.
@Composable
private fun EpisodesMenu(
    isTv: Boolean,
    seasons: List<SeasonItem>,
    initialSeason: Int,
    current: EpisodeItem?,
    onEpisodeSelected: (SeasonItem, EpisodeItem) -> Unit,
    onBackPressed: () -> Unit
) {
    // The season tab being browsed, which can differ from the season playing.
    var seasonIndex by remember { mutableIntStateOf(initialSeason) }
    // With no season at that index, for example when the seasons have not loaded, the menu draws
    // nothing.
    val season = seasons.getOrNull(seasonIndex) ?: return
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Reset on each season change to the playing episode's row in that season, or to the first row
    // if it is not there.
    val manualFocusIndex = remember(seasonIndex) { mutableIntStateOf(season.episodes.indexOf(current).coerceAtLeast(0)) }
    val menuFocusRequester = remember { FocusRequester() }
    // Scrolls the list to the highlighted row whenever a season is opened.
    LaunchedEffect(seasonIndex) { scrollToManualFocusIndex(listState, manualFocusIndex) }
    // The menu takes the remote's keys while it shows.
    LaunchedEffect(Unit) { menuFocusRequester.requestFocus() }
    Column(
        Modifier.width(360.dp).fillMaxHeight().background(EpisodesPanel).padding(12.dp)
            .onKeyEvent(EpisodeKeyHandler(isTv, seasonIndex, { seasonIndex = it }, seasons, scope, season, listState,
                { onEpisodeSelected(season, it) }, onBackPressed, manualFocusIndex))
            .focusRequester(menuFocusRequester)
            .focusable()
    ) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(seasons) { index, item ->
                Text(
                    item.seasonName,
                    color = if (index == seasonIndex) Color(0xFFFFD046) else Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier.clickable { seasonIndex = index }.padding(8.dp)
                )
            }
        }
        LazyColumn(state = listState) {
            itemsIndexed(season.episodes) { index, episode ->
                Text(
                    episode.title,
                    color = if (episode == current) Color(0xFFFFD046) else Color.White,
                    fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (isTv && index == getManualFocusIndex(manualFocusIndex)) Color.White.copy(alpha = 0.15f) else Color.Transparent)
                        .pointerInput(season, index) { detectEpisodeTaps(isTv, { onEpisodeSelected(season, it) }, season, index) }
                        .padding(10.dp)
                )
            }
        }
    }
}

// Shows the control bar for a while, or hides it; a menu open closes.
fun cycleEpisodesUiState(uiState: MutableState<SerieUIState>, scope: CoroutineScope, hideUiJob: MutableState<Job?>) {
    // From nothing shown, a tap shows the bar and starts the hide timer. From the bar or the menu,
    // it hides everything and stops the timer.
    if (uiState.value == SerieUIState.NONE) {
        uiState.value = SerieUIState.BOTTOM_OVERLAY
        // The timer hides only the bar, so if the menu was opened in the meantime it stays.
        restartHideUiTimer(scope, hideUiJob) { if (uiState.value == SerieUIState.BOTTOM_OVERLAY) uiState.value = SerieUIState.NONE }
    } else {
        uiState.value = SerieUIState.NONE
        hideUiJob.value?.cancel()
    }
}

fun getManualFocusIndex(manualFocusIndex: MutableState<Int>): Int = manualFocusIndex.value

fun setManualFocusIndex(manualFocusIndex: MutableState<Int>, index: Int) {
    manualFocusIndex.value = index
}

// Where each series was left: AppPrefs "series_progress", a JSON object of series id ->
// {"season": index, "episode": index, "position": ms, "timestamp": when}, which the categories'
// "Last Viewed" row reads.
fun saveProgressByIndices(context: Context, seriesId: Int, seasonIndex: Int, episodeIndex: Int, positionMs: Int) {
    // The existing object is read, or {} when nothing is saved yet, so the entries of other series
    // are kept and only this series' entry is replaced.
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val progress = JSONObject(prefs.getString("series_progress", null) ?: "{}")
    // For example, series 42 left in the second season's fourth episode at 5 minutes is stored as
    // "42": {"season": 1, "episode": 3, "position": 300000, "timestamp": the current time in
    // milliseconds}.
    progress.put(seriesId.toString(), JSONObject().put("season", seasonIndex).put("episode", episodeIndex)
        .put("position", positionMs).put("timestamp", System.currentTimeMillis()))
    // apply() writes to disk in the background, and the new value is visible to readers at once.
    prefs.edit().putString("series_progress", progress.toString()).apply()
}

fun seriesProgress(context: Context): Map<Int, Map<String, Any?>> {
    // Reads the same "series_progress" object that saveProgressByIndices writes, with an empty
    // object when nothing was saved.
    val progress = JSONObject(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("series_progress", null) ?: "{}")
    // Keys that are not whole numbers are dropped. For example, "42" becomes 42, with its season,
    // episode, position and timestamp entry.
    return progress.toMap().mapNotNull { (id, entry) -> id.toIntOrNull()?.let { it to (entry as Map<String, Any?>) } }.toMap()
}
