/*
 * Runs a full-screen movie player inside Compose, on top of either ExoPlayer or libVLC, with an
 * on-screen control bar. ComposeMovies keeps the screen awake and hands off to
 * ComposeMoviesScreen. ComposeMoviesScreen keeps both players' instances in remembered state,
 * builds the chosen one in an effect keyed by URL and player type, and shows it through an
 * AndroidView that is rebuilt whenever the type changes. A half-second polling loop copies
 * position and duration into state for MovieBottomControls, and the control callbacks act on
 * whichever player instance is non-null, trying ExoPlayer first. The last position is written to
 * shared preferences on dispose and offered back through a resume dialog the next time the same id
 * opens.
 */
package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.mediarouter.app.MediaRouteButton
import com.example.new_sonic.ui.GestureFeedbackOverlay
import com.example.new_sonic.utils.CastHelper
import com.example.new_sonic.utils.PlayerGestureDetector
import com.example.new_sonic.utils.formatTime
import com.example.new_sonic.utils.playerGestureDetector
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ui.PlayerView
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.KeyEvent

// Keeps the screen on while the movie screen is shown.
@Composable
fun ComposeMovies(
    item: Map<String, Any>,
    context: Context = LocalContext.current,
    navController: NavController
) {
    // The context must be an Activity, because the cast fails otherwise. remember keeps the first
    // window for the life of the composition.
    val window = remember { (context as Activity).window }
    // The Unit key runs this once per entry into composition. The flag is cleared again in
    // onDispose, so leaving the screen lets the device sleep normally.
    DisposableEffect(Unit) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    ComposeMoviesScreen(item,navController)
}

@Composable
fun ComposeMoviesScreen(
    item: Map<String, Any>,
    navController: NavController,
) {
    // Every remembered holder below survives recomposition but is dropped when the screen leaves
    // composition, so each visit starts from fresh defaults.
    val context = LocalContext.current

    // The preference is read only when this state is first created. Later changes to the stored
    // preference do not reach an open screen.
    val playerTypeState = remember { mutableStateOf(PlayerPreferences.getPlayerTypeForMoviesSeries(context)) }

    // Player instances
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    // The LibVLC instance is kept separately so it can be released after its MediaPlayer, which
    // was built from it.
    val libVLCState = remember { mutableStateOf<LibVLC?>(null) }
    // This is filled by the AndroidView factory. The player setup effect reads it so it can attach
    // video output when the view already exists.
    val vlcVideoLayoutState = remember { mutableStateOf<VLCVideoLayout?>(null) }
    // These holders are null until the setup effect builds a player. Callbacks below test them in
    // a fixed order, ExoPlayer first and then VLC, to pick the active engine.
    val exoPlayerState = remember { mutableStateOf<ExoPlayer?>(null) }
    // This records the StyledPlayerView made by the factory. It is passed on to the aspect ratio
    // toggle, which does not use it.
    val playerViewState = remember { mutableStateOf<StyledPlayerView?>(null) }

    // Each pair is a label and a mode key. The label is matched by the VLC branch of the view
    // update, and the mode key by the ExoPlayer branch.
    val aspectRatioOptions = listOf("Fit" to "fit", "Fill" to "fill", "Original" to "1:1")
    // The index starts at 1, so the first frame uses "Fill". Each toggle steps through the three
    // options in order and wraps around.
    var currentAspectRatioIndex by remember { mutableStateOf(1) }
    val aspectRatio = aspectRatioOptions[currentAspectRatioIndex].second

    var filterApplied by remember { mutableStateOf(false) }

    // Extract item properties
    val videoId = (item["id"] as? Double)?.toInt() ?: 0
    // Missing or wrongly typed map entries fall back to defaults. The id is read only as a Double,
    // so 42.0 becomes 42 and any other type becomes 0. The URL falls back to an empty string.
    val videoTitle = item["displayName"] as? String ?: "Unknown Movie"
    val videoUrl = item["sourceUrl"] as? String ?: ""



    // This starts as true and only the play/pause callback flips it. It decides whether the
    // control bar shows the pause or the play icon.
    var isPlaying by remember { mutableStateOf(true) } // Default to playing
    // Position and duration, in milliseconds, are copied from the player by the polling loop and
    // by seeks. The slider and time labels draw from these two values.
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    // Controls start hidden. A tap or a key toggles them, and restartHideUiTimer's callback clears
    // them again.
    var showUI by remember { mutableStateOf(false) }
    var showResumeDialog by remember { mutableStateOf(false) }
    // This holds the stored position in milliseconds as an Int, read once per video id, and the
    // resume dialog seeks to it.
    var savedPlaybackPosition by remember { mutableStateOf(0) }

    // Track selection state
    var audioTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var subtitleTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var activeAudioTrack by remember { mutableStateOf<TrackInfo?>(null) }
    var activeSubtitleTrack by remember { mutableStateOf<TrackInfo?>(null) }
    // While this is true the track selection dialog is shown. The dialog's dismiss callback resets
    // it.
    var showTrackSelection by remember { mutableStateOf(false) }

    // Track previous positions by video ID
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Progress is keyed per id, so id 42 reads and writes "movies_progress_42". Items without a
    // numeric id all share "movies_progress_0".
    val progressKey = "movies_progress_$videoId"

    // Track selector for ExoPlayer
    val trackSelector = remember { DefaultTrackSelector(context) }

    // Coroutine scope for delayed hiding of UI
    val coroutineScope = rememberCoroutineScope()

    // Playback speed state
    var playbackSpeed by remember { mutableFloatStateOf(1.0f) }
    var showPlaybackSpeedDialog by remember { mutableStateOf(false) }

    // Focus requesters for D-pad navigation
    val playButtonFocusRequester = remember { FocusRequester() }
    // The root Box takes focus through this requester whenever the controls hide, so remote keys
    // still reach the screen's key handler.
    val rootFocusRequester = remember { FocusRequester() }

    // Auto-hide UI job
    val hideUiJob = remember { mutableStateOf<Job?>(null) }

    // Detect if the device is a TV
    val isTv = isTvDevice(context)

    // Picture-in-Picture state for mobile
    var isPipMode by remember { mutableStateOf(false) }

    // Initialize gesture detector for mobile devices only
    val gestureDetector = remember {
        // isTv is fixed at first composition because of remember, so TVs never get a gesture
        // detector. The lambdas read the state holders at call time and therefore always see the
        // current player.
        if (!isTv) {
            PlayerGestureDetector(
                context = context,
                onSeek = { newPosition ->
                    exoPlayerState.value?.seekTo(newPosition)
                        ?: mediaPlayerState.value?.setTime(newPosition)
                    position = newPosition
                },
                getCurrentPosition = { exoPlayerState.value?.currentPosition ?: mediaPlayerState.value?.time ?: 0L },
                getDuration = { exoPlayerState.value?.duration ?: mediaPlayerState.value?.length ?: 0L },
                isControlsVisible = { showUI }
            )
        } else null
    }

    // The cast state callback only logs. The helper is initialised in an effect and cleaned up on
    // dispose, so one helper spans the screen's lifetime.
    val castHelper = remember {
        CastHelper(context) { isCasting ->
            Log.d("Cast", "Cast state changed: $isCasting")
        }
    }

    LaunchedEffect (Unit) {
        castHelper.initialize()
    }

    // Cleanup Cast helper on dispose
    DisposableEffect (Unit) {
        onDispose {
            castHelper.cleanup()
        }
    }

    // Lifecycle management
    val isPlayerPlaying = when (playerTypeState.value) {
        // This value is read during composition, so it reflects the player only as of the latest
        // recomposition and not every change inside the player.
        PlayerType.EXO_PLAYER -> exoPlayerState.value?.isPlaying ?: false
        PlayerType.VLC_PLAYER -> mediaPlayerState.value?.isPlaying ?: false
    }
    LifecycleAwarePlayer(
        currentPlayerType = playerTypeState.value,
        exoPlayer = exoPlayerState.value,
        mediaPlayer = mediaPlayerState.value,
        isPlaying = isPlayerPlaying,
        isPipMode = isPipMode
    )


    // Setup player based on type
    LaunchedEffect (videoUrl, playerTypeState.value) {
        // The effect reruns when the URL or player type changes. Each run frees the previous
        // instance of the chosen engine before it builds a new one, so two instances never decode
        // at once.
        Log.d("video url", videoUrl)
        if (playerTypeState.value == PlayerType.EXO_PLAYER) {
            exoPlayerState.value?.release()

            try {
                // The shared track selector is passed in, so the subtitle dialog can later change
                // its parameters. The load control buffers between 30 and 60 seconds and needs 2.5
                // seconds to start, or 5 seconds after a rebuffer.
                val exo = ExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector)
                    .setRenderersFactory(
                        DefaultRenderersFactory(context)
                            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    )
                    .setLoadControl(
                        DefaultLoadControl.Builder()
                            .setBufferDurationsMs(30000, 60000, 2500, 5000)
                            .build()
                    )
                    .build()

                // The media item, prepare and play are set up before the instance is published to
                // state. Playback can therefore start before any view shows it.
                val mediaItem = MediaItem.fromUri(videoUrl)

                exo.setMediaItem(mediaItem)
                exo.prepare()
                exo.play()

                // Each track change rebuilds both lists from the current Tracks, so the dialog
                // always reflects what the stream exposes right now.
                exo.addListener(object : Player.Listener {
                    override fun onTracksChanged(tracks: Tracks) {
                        audioTracks = extractExoAudioTracks(tracks)
                        subtitleTracks = extractExoSubtitleTracks(tracks)
                    }
                })

                // Publishing the instance last triggers recomposition. The AndroidView update then
                // binds it to the view, and the polling loop restarts with the new key.
                exoPlayerState.value = exo
            } catch (e: Exception) {
                // An exception during construction leaves exoPlayerState as it was, with no
                // player, and is only logged.
                Log.e("ExoPlayer", "Init error", e)
            }

        } else if (playerTypeState.value == PlayerType.VLC_PLAYER) {
            // The order is stop, detach views, release the player, and then release LibVLC,
            // because the player depends on the library instance that made it.
            mediaPlayerState.value?.stop()
            mediaPlayerState.value?.detachViews()
            mediaPlayerState.value?.release()
            libVLCState.value?.release()

            try {
                // These are libVLC command-line options for the library instance. Network caching
                // is 1500 ms, hardware decoding goes through mediacodec, and late frames are
                // neither dropped nor skipped.
                val options = ArrayList<String>().apply {
                    add("--network-caching=1500")
                    add("--avcodec-codec=h264")
                    add("--avcodec-hw=mediacodec")
                    add("--no-drop-late-frames")
                    add("--no-skip-frames")
                    add("--android-display-chroma")
                    add("--avcodec-skiploopfilter=1")
                    add("--avcodec-fast")
                    add("--sub-autodetect-file")
                }

                val vlc = LibVLC(context, options)
                val mp = MediaPlayer(vlc)
                mp.setVideoTrackEnabled(true)
                // These per-media options set HTTP headers, reconnect behaviour and caching for
                // this one stream only.
                val media = Media(vlc, Uri.parse(videoUrl)).apply {
                    addOption(":http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    addOption(":http-referrer=https://www.dailymotion.com/")
                    addOption(":http-reconnect")
                    addOption(":network-caching=1500")
                }

                media.parse()

                mp.setMedia(media)

                // Track lists are filled on the Playing event, because the stream's tracks are
                // only read from the player once playback has begun. Errors are only logged.
                mp.setEventListener { event ->
                    when (event.type) {
                        MediaPlayer.Event.Playing -> {
                            // Update UI with available tracks
                            audioTracks = vlcTracks(mp.audioTracks, "Audio")
                            subtitleTracks = vlcTracks(mp.spuTracks, "Subtitle")
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            Log.e("VLC", "Playback error")
                        }
                    }
                }

                // Start playback
                mp.play()

                // Both instances are stored before the attach. If the VLCVideoLayout already
                // exists the player attaches here; otherwise the AndroidView factory attaches it
                // later. Either order of creation ends with video shown.
                libVLCState.value = vlc
                mediaPlayerState.value = mp
                vlcVideoLayoutState.value?.let { layout ->
                    mp.attachViews(layout, null, false, false)
                }
            } catch (e: Exception) {
                Log.e("VLC", "Init error", e)
            }
        }
    }

    // Clean up on dispose
    DisposableEffect (playerTypeState.value) {
        // This is keyed by player type, so it also runs when the type changes, not just on
        // leaving. Both engines are released and nulled, so the setup effect always starts from
        // empty state.
        onDispose {
            exoPlayerState.value?.release()
            exoPlayerState.value = null
            mediaPlayerState.value?.stop()
            mediaPlayerState.value?.detachViews()
            mediaPlayerState.value?.release()
            mediaPlayerState.value = null
            libVLCState.value?.release()
            libVLCState.value = null
        }
    }

    // This only clears the flag. The showUI effect then moves focus back to the root.
    fun hideUI() {
        showUI = false
    }

    // Track playback position
    LaunchedEffect (exoPlayerState.value, mediaPlayerState.value) {
        // The loop restarts whenever either player instance changes. It updates state only while a
        // player is actually playing, so a paused player keeps its last shown values, and it
        // samples every 500 ms.
        while (true) {
            if (exoPlayerState.value?.isPlaying == true) {
                position = exoPlayerState.value!!.currentPosition
                duration = exoPlayerState.value!!.duration
            } else if (mediaPlayerState.value?.isPlaying == true) {
                position = mediaPlayerState.value!!.time
                duration = mediaPlayerState.value!!.length
            }
            delay(500)
        }
    }

    // Move focus to the controls when shown, back to the root when hidden
    LaunchedEffect(showUI) {
        // Focus follows visibility: the control bar's play button requester when shown, the root
        // Box when hidden. Either way a D-pad press lands somewhere that handles it.
        if (showUI) {
            playButtonFocusRequester.requestFocus()
        } else {
            rootFocusRequester.requestFocus()
        }
    }

    // Offer to resume from the saved position
    LaunchedEffect(videoId) {
        Log.d("item map", item.toString())
        // A missing key reads as 0. The dialog opens only when the stored value exceeds 1483;
        // otherwise playback simply continues from the start.
        val savedPosition = prefs.getInt(progressKey, 0)
        Log.d("Saved Position", savedPosition.toString())
        Log.d("SAVED PROGRESS KEY", progressKey)

        if (savedPosition > 1483) {
            savedPlaybackPosition = savedPosition
            showResumeDialog = true
        }
    }

    // Save the final position when navigating away
    DisposableEffect (Unit) {
        // On leaving, ExoPlayer's position is saved if that instance exists, otherwise VLC's time.
        // For example, a position of 125000 is stored as 125000, and reopening the same id offers
        // to resume there.
        onDispose {
            // Save playback position, of whichever player plays
            (exoPlayerState.value?.currentPosition ?: mediaPlayerState.value?.time)?.let { currentPos ->
                prefs.edit { putInt(progressKey, currentPos.toInt()) }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .fillMaxWidth()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .focusable()
            .then(
                if (!isTv && gestureDetector != null) {
                    // Swipe gestures are active only while the controls are hidden, so slider
                    // drags and button taps are not taken as seek or gesture input.
                    Modifier.playerGestureDetector(gestureDetector, enabled = !showUI)
                } else Modifier
            )
            .pointerInput(Unit) {
                // A tap flips visibility and restarts the hide timer, whose callback clears showUI
                // when it fires.
                detectTapGestures(
                    onTap = {
                        showUI = !showUI
                        restartHideUiTimer(coroutineScope, hideUiJob) {
                            showUI = false
                        }
                    }
                )
            }
            .onKeyEvent(
                remember(isTv, coroutineScope, navController) {
                    // The handler is rebuilt only when these keys change. It reads and writes
                    // showUI through lambdas, so it sees the current value without being
                    // recreated.
                    ComposeMoviesKeyHandler(
                        isTv = isTv,
                        navController = navController,
                        showUI = { showUI },
                        setShowUI = { showUI = it },
                        coroutineScope = coroutineScope,
                        hideUiJob = hideUiJob
                    )
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // key() discards and recreates the AndroidView whenever the player type changes, so the
        // factory builds the right kind of video surface for the new engine.
        key(playerTypeState.value) {
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        // Every child view fills the FrameLayout and is centred. The update block
                        // relies on the child at index 0 being the player surface.
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )

                        when (playerTypeState.value) {
                            PlayerType.EXO_PLAYER -> {
                                val playerView = StyledPlayerView(ctx).apply {
                                    useController = false
                                    // The instance may still be null here, because the view can be
                                    // created before the setup effect has built the player.
                                    player = exoPlayerState.value
                                }
                                playerViewState.value = playerView
                                addView(playerView, params)
                            }

                            PlayerType.VLC_PLAYER -> {
                                // The layout is saved to state so the setup effect can attach to
                                // it. If a VLC player already exists, it attaches right away.
                                val vlcVideoLayout = VLCVideoLayout(ctx)
                                vlcVideoLayoutState.value = vlcVideoLayout
                                addView(vlcVideoLayout, params)
                                mediaPlayerState.value?.attachViews(vlcVideoLayout, null, false, false)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    when (playerTypeState.value) {
                        // Here the mode key of the current option picks the resize mode: "fit"
                        // gives FIT, "fill" gives FILL, and "1:1" (Original) falls through to
                        // ZOOM.
                        PlayerType.EXO_PLAYER -> {
                            exoPlayerState.value?.let {
                                // The player is made after the view, so the view takes it here.
                                (view.getChildAt(0) as? StyledPlayerView)?.player = it
                                (view.getChildAt(0) as? StyledPlayerView)?.resizeMode =
                                    when (aspectRatioOptions[currentAspectRatioIndex].second) {
                                        "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                        "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                                        else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    }
                            }
                        }

                        PlayerType.VLC_PLAYER -> {
                            mediaPlayerState.value?.let { player ->
                                try {
                                    // VLC gets scale 1 and no forced ratio for "Fit". For "Fill"
                                    // and "Original", scale 0 asks VLC to fit the window, with a
                                    // fixed 16:9 ratio.
                                    player.scale = if (aspectRatioOptions[currentAspectRatioIndex].first == "Fit") 1f else 0f
                                    player.aspectRatio = if (aspectRatioOptions[currentAspectRatioIndex].first != "Fit") "16:9" else null
                                } catch (e: Exception) {
                                    // A failure to apply the setting is shown as a short toast
                                    // instead of being thrown out of the update block.
                                    Toast.makeText(context, "Error applying aspect ratio: ${e.message}", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    }
                }
            )
        }

        // Resume playback dialog
        if (showResumeDialog) {
            // Both callbacks act on ExoPlayer if present, otherwise on VLC, then hide the dialog.
            // The stored Int is widened to Long for the seek.
            ResumePlaybackDialog(
                savedPosition = savedPlaybackPosition,
                onResume = {
                    exoPlayerState.value?.let {
                        it.seekTo(savedPlaybackPosition.toLong())
                        it.play()
                    } ?: mediaPlayerState.value?.let {
                        it.setTime(savedPlaybackPosition.toLong())
                        it.play()
                    }
                    showResumeDialog = false
                },
                onRestart = {
                    exoPlayerState.value?.let {
                        // Restarting seeks to zero on whichever player exists and keeps it
                        // playing.
                        it.seekTo(0)
                        it.play()
                    } ?: mediaPlayerState.value?.let {
                        it.setTime(0L)
                        it.play()
                    }
                    showResumeDialog = false
                }
            )
        }

        // Movie title at top
        if (showUI) {
            // The title appears and disappears together with the control bar, and uses a larger
            // font on TV.
            MovieTitle(
                title = videoTitle,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 0.dp),
                fontSize = if (isTv) 24.sp else 18.sp
            )
        }

        // Movie controls at bottom
        if (showUI) {
            Box(
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                // Each callback acts on ExoPlayer when present and otherwise on VLC. Aspect ratio
                // takes the new index returned by toggleAspectRatio, and PiP hides the controls
                // first.
                MovieBottomControls(
                    focusRequester = playButtonFocusRequester,
                    isTvDevice = isTv,
                    position = position,
                    duration = duration,
                    isPlaying = isPlaying,
                    onSeek = { newPosition ->
                        exoPlayerState.value?.seekTo(newPosition)
                            ?: mediaPlayerState.value?.setTime(newPosition)
                        position = newPosition
                    },
                    restartUITimer = {
                        restartHideUiTimer(coroutineScope, hideUiJob) {
                            showUI = false
                        }
                    },
                    onPlayPause = {
                        exoPlayerState.value?.let {
                            // Each engine's own isPlaying decides whether to pause or play. The
                            // local flag is then inverted for the icon, independently of the
                            // engine's state.
                            if (it.isPlaying) it.pause() else it.play()
                        } ?: mediaPlayerState.value?.let {
                            if (it.isPlaying) it.pause() else it.play()
                        }
                        isPlaying = !isPlaying
                    },
                    onForward10s = {
                        exoPlayerState.value?.let {
                            // Seeking adds 10000 ms to the current position of whichever engine
                            // exists; no upper clamp is applied here.
                            it.seekTo(it.currentPosition + 10000)
                        } ?: mediaPlayerState.value?.let {
                            it.setTime(it.time + 10000)
                        }
                    },
                    onBackward10s = {
                        exoPlayerState.value?.let {
                            // Seeking subtracts 10000 ms from the current position of whichever
                            // engine exists; no lower clamp is applied here.
                            it.seekTo(it.currentPosition - 10000)
                        } ?: mediaPlayerState.value?.let {
                            it.setTime(it.time - 10000)
                        }
                    },
                    onTrackSelection = {
                        showTrackSelection = true
                    },
                    onAspectRatioChange = {
                        toggleAspectRatio(
                            aspectRatioOptions,
                            context,
                            currentAspectRatioIndex,
                            playerTypeState.value,
                            playerViewState.value,
                            mediaPlayerState.value
                        ).also { currentAspectRatioIndex = it }
                    },
                    onPipClick = {
                        hideUI()
                        enterPiPMode(context, isPipMode = { isPipMode }, setPipMode = { isPipMode = it }, playerType = playerTypeState.value, exoPlayer = exoPlayerState.value, mediaPlayer = mediaPlayerState.value)
                    },
                    onPlaybackSpeedClick = {
                        showPlaybackSpeedDialog = true
                    },
                    onExitClick = {
                        navController.popBackStack()
                    },
                    onBackPressed = {
                        showUI = false
                    }
                )
            }
        }

        // Playback speed dialog
        if (showPlaybackSpeedDialog) {
            // The speed is kept in state so the dialog can show it. It is sent to both engines,
            // and only the non-null one acts on it.
            PlaybackSpeedDialog(
                currentSpeed = playbackSpeed,
                onSpeedSelected = { speed ->
                    playbackSpeed = speed
                    exoPlayerState.value?.setPlaybackParameters(PlaybackParameters(speed))
                    mediaPlayerState.value?.setRate(speed)
                },
                onDismiss = { showPlaybackSpeedDialog = false },
                isTv = isTv
            )
        }

        // Track selection dialog
        if (showTrackSelection) {
            // With VLC present the choice goes straight to the VLC player, and a null subtitle
            // becomes id -1. Otherwise the ExoPlayer track selector is updated: audio type
            // re-enabled, and text type disabled exactly when no subtitle is chosen.
            TrackSelectionDialog(
                isTv = isTv,
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
                activeAudioTrack = activeAudioTrack,
                activeSubtitleTrack = activeSubtitleTrack,
                onAudioTrackSelected = { track ->
                    activeAudioTrack = track
                    mediaPlayerState.value?.setAudioTrack(track.id)
                        ?: trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                        )
                },
                onSubtitleTrackSelected = { track ->
                    activeSubtitleTrack = track
                    mediaPlayerState.value?.setSpuTrack(track?.id ?: -1)
                        ?: trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, track == null)
                        )
                },
                onDismiss = { showTrackSelection = false }
            )
        }

        // Gesture feedback overlay for mobile devices
        if (!isTv && gestureDetector != null) {
            // The overlay reads the detector's state holders during composition, so it redraws as
            // each gesture progresses.
            GestureFeedbackOverlay(
                gestureType = gestureDetector.gestureType.value,
                gestureValue = gestureDetector.gestureValue.value,
                gestureProgress = gestureDetector.gestureProgress.value,
                isVisible = gestureDetector.showGestureFeedback.value,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        
        // Cast button overlay (top-right corner)
        if (showUI && !isTv) {
            // The cast button shows only on non-TV devices and only while the controls are
            // visible.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                // Use AndroidView to integrate the cast button
                Card(
                    modifier = Modifier.size(48.dp),
                    shape = CircleShape,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    )
                ) {
                    // The MediaRouteButton is a platform view, so it goes through AndroidView.
                    // CastHelper wires it to the cast session when it is first created.
                    AndroidView(
                        factory = { ctx ->
                            MediaRouteButton(ctx).apply {
                                // Transparent background behind the cast icon
                                setBackgroundColor(Color.Transparent.toArgb())
                                // Setup the cast button with CastHelper
                                castHelper.setupCastButton(this)
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Each getter and setter in this group reads or writes the value of the state holder passed to it.
 * The state form of toggleAspectRatio reads through these.
 */
private fun getPlayerType(playerType: MutableState<PlayerType>): PlayerType = playerType.value

private fun setPlayerType(playerType: MutableState<PlayerType>, type: PlayerType): Unit {
    playerType.value = type
}

private fun getMediaPlayer(mediaPlayer: MutableState<MediaPlayer?>): MediaPlayer? = mediaPlayer.value

private fun setMediaPlayer(mediaPlayerState: MutableState<MediaPlayer?>, mediaPlayer: MediaPlayer?): Unit {
    mediaPlayerState.value = mediaPlayer
}

private fun getLibVLC(libVLC: MutableState<LibVLC?>): LibVLC? = libVLC.value

private fun setLibVLC(libVLCState: MutableState<LibVLC?>, libVLC: LibVLC?): Unit {
    libVLCState.value = libVLC
}

private fun getVlcVideoLayout(vlcVideoLayout: MutableState<VLCVideoLayout?>): VLCVideoLayout? = vlcVideoLayout.value

private fun setVlcVideoLayout(vlcVideoLayout: MutableState<VLCVideoLayout?>, layout: VLCVideoLayout?): Unit {
    vlcVideoLayout.value = layout
}

private fun getExoPlayer(exoPlayerState: MutableState<ExoPlayer?>): ExoPlayer? = exoPlayerState.value

private fun setExoPlayer(exoPlayerState: MutableState<ExoPlayer?>, exoPlayer: ExoPlayer?): Unit {
    exoPlayerState.value = exoPlayer
}

private fun getPlayerView(playerViewState: MutableState<PlayerView?>): PlayerView? = playerViewState.value

private fun setPlayerView(playerViewState: MutableState<PlayerView?>, playerView: PlayerView?): Unit {
    playerViewState.value = playerView
}

private fun getCurrentAspectRatioIndex(currentAspectRatioIndex: MutableState<Int>): Int = currentAspectRatioIndex.value

private fun setCurrentAspectRatioIndex(currentAspectRatioIndex: MutableState<Int>, index: Int): Unit {
    currentAspectRatioIndex.value = index
}

private fun isInPiPMode(inPiPMode: MutableState<Boolean>): Boolean = inPiPMode.value

private fun setInPiPMode(inPiPMode: MutableState<Boolean>, isPip: Boolean): Unit {
    inPiPMode.value = isPip
}

private fun isPlaying(playingState: MutableState<Boolean>): Boolean = playingState.value

private fun setPlaying(playingState: MutableState<Boolean>, playing: Boolean): Unit {
    playingState.value = playing
}

private fun getPosition(position: MutableState<Long>): Long = position.value

private fun setPosition(position: MutableState<Long>, pos: Long): Unit {
    position.value = pos
}

private fun getDuration(duration: MutableState<Long>): Long = duration.value

private fun setDuration(duration: MutableState<Long>, dur: Long): Unit {
    duration.value = dur
}

private fun getShowMenu(showMenu: MutableState<Boolean>): Boolean = showMenu.value

private fun setShowMenu(showMenu: MutableState<Boolean>, show: Boolean): Unit {
    showMenu.value = show
}

private fun getShowResumeDialog(showResumeDialog: MutableState<Boolean>): Boolean = showResumeDialog.value

private fun setShowResumeDialog(showResumeDialog: MutableState<Boolean>, show: Boolean): Unit {
    showResumeDialog.value = show
}

private fun getSavedPlaybackPosition(savedPlaybackPosition: MutableState<Int>): Int = savedPlaybackPosition.value

private fun setSavedPlaybackPosition(savedPlaybackPosition: MutableState<Int>, pos: Int): Unit {
    savedPlaybackPosition.value = pos
}

private fun getAudioTracks(audioTracks: MutableState<List<TrackInfo>>): List<TrackInfo> = audioTracks.value

private fun setAudioTracks(audioTracks: MutableState<List<TrackInfo>>, tracks: List<TrackInfo>): Unit {
    audioTracks.value = tracks
}

private fun getSubtitleTracks(subtitleTracks: MutableState<List<TrackInfo>>): List<TrackInfo> = subtitleTracks.value

private fun setSubtitleTracks(subtitleTracks: MutableState<List<TrackInfo>>, tracks: List<TrackInfo>): Unit {
    subtitleTracks.value = tracks
}

private fun getActiveAudioTrack(activeAudioTrack: MutableState<TrackInfo?>): TrackInfo? = activeAudioTrack.value

private fun setActiveAudioTrack(activeAudioTrack: MutableState<TrackInfo?>, track: TrackInfo?): Unit {
    activeAudioTrack.value = track
}

private fun getActiveSubtitleTrack(activeSubtitleTrack: MutableState<TrackInfo?>): TrackInfo? = activeSubtitleTrack.value

private fun setActiveSubtitleTrack(activeSubtitleTrack: MutableState<TrackInfo?>, track: TrackInfo?): Unit {
    activeSubtitleTrack.value = track
}

private fun getShowTrackSelection(showTrackSelection: MutableState<Boolean>): Boolean = showTrackSelection.value

private fun setShowTrackSelection(showTrackSelection: MutableState<Boolean>, show: Boolean): Unit {
    showTrackSelection.value = show
}

private fun getPlaybackSpeed(playbackSpeed: MutableFloatState): Float = playbackSpeed.floatValue

private fun setPlaybackSpeed(playbackSpeed: MutableFloatState, speed: Float): Unit {
    playbackSpeed.floatValue = speed
}

private fun getShowPlaybackSpeedDialog(showPlaybackSpeedDialog: MutableState<Boolean>): Boolean = showPlaybackSpeedDialog.value

private fun setShowPlaybackSpeedDialog(showPlaybackSpeedDialog: MutableState<Boolean>, show: Boolean): Unit {
    showPlaybackSpeedDialog.value = show
}

private fun getHideUiJob(hideUiJob: MutableState<Job?>): Job? = hideUiJob.value

private fun setHideUiJob(hideUiJob: MutableState<Job?>, job: Job?): Unit {
    hideUiJob.value = job
}

private fun isPipMode(isPipMode: MutableState<Boolean>): Boolean = isPipMode.value

private fun setPipMode(isPipMode: MutableState<Boolean>, value: Boolean): Unit {
    isPipMode.value = value
}

// The screen's form: plain values in, the new index out. Its view applies the resize mode of that
// index itself, so no view is handed on.
private fun toggleAspectRatio(
    aspectRatioOptions: List<Pair<String, String>>,
    context: Context,
    currentAspectRatioIndex: Int,
    playerType: PlayerType,
    playerView: StyledPlayerView?,
    mediaPlayer: MediaPlayer?
): Int {
    // Temporary state holders wrap the plain arguments, the state form advances the index, and the
    // new value is returned. A null view is passed on, so that form changes no view.
    val index = mutableStateOf(currentAspectRatioIndex)
    toggleAspectRatio(aspectRatioOptions, context, index, mutableStateOf(playerType), mutableStateOf<PlayerView?>(null), mutableStateOf(mediaPlayer))
    return index.value
}

private fun toggleAspectRatio(aspectRatioOptions: List<Pair<String, String>>, context: Context, currentAspectRatioIndex: MutableState<Int>, playerType: MutableState<PlayerType>, playerView: MutableState<PlayerView?>, mediaPlayer: MutableState<MediaPlayer?>): Unit {
    // The index advances modulo the list size. With three options, 1 goes to 2 and 2 wraps to 0.
    currentAspectRatioIndex.value = (getCurrentAspectRatioIndex(currentAspectRatioIndex) + 1) % aspectRatioOptions.size
    val currentOption = aspectRatioOptions[getCurrentAspectRatioIndex(currentAspectRatioIndex)]
    val displayName = currentOption.first
    val ratio = currentOption.second
    // Only the ExoPlayer branch with a non-null view changes the display. The index and the toast
    // change regardless of player type.
    when (getPlayerType(playerType)) {
        PlayerType.EXO_PLAYER -> {
            val view = getPlayerView(playerView)
            if (view != null) {
                // Resize modes: 0 = fit, 3 = fill, 4 = zoom
                val resizeMode: Int = when (ratio) {
                    "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                // Any ratio string other than "fit", "fill" or "1:1" falls back to fit.
                view.resizeMode = resizeMode
            }
        }
        PlayerType.VLC_PLAYER -> {
            // The VLC player's aspect ratio is left unchanged
            if (getMediaPlayer(mediaPlayer) != null) {
            }
        }
    }
    // The toast names the new option's label, for example "Aspect Ratio: Original", whichever
    // engine is active.
    Toast.makeText(context, "Aspect Ratio: $displayName", Toast.LENGTH_SHORT).show()
}


/**
 * This screen takes a URL and callbacks instead of an item map. It keeps its own player, track and
 * UI state, apart from the first screen.
 */
@Composable
fun ComposeMoviesScreen(
    url: String,
    onBackClicked: () -> Unit,
    onTimeUpdate: (Long, Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // State
    var playerType by remember { mutableStateOf(PlayerType.EXO_PLAYER) }
    // The composable keeps its own view and player holders. createVideoLayout fills the view and
    // layout holders as it builds a view.
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var vlcVideoLayout by remember { mutableStateOf<VLCVideoLayout?>(null) }
    var libVLC by remember { mutableStateOf<LibVLC?>(null) }
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    // The menu starts visible here, and the immersive mode effect shows or hides the system bars
    // to match.
    var showMenu by remember { mutableStateOf(true) }
    var hideUiJob by remember { mutableStateOf<Job?>(null) }
    // The index starts at 0, "fit". The five options add fixed 16:9 and 4:3 ratios, used only by
    // the VLC branch of the layout update.
    var currentAspectRatioIndex by remember { mutableStateOf(0) }
    val aspectRatioOptions = listOf(
        "fit" to "fit",
        "fill" to "fill",
        "16:9" to "16:9",
        "4:3" to "4:3",
        "1:1" to "1:1"
    )

    // Playback state
    var currentPosition by remember { mutableLongStateOf(0L) }
    var totalDuration by remember { mutableLongStateOf(0L) }
    // Playback, buffering, error and seek-speed flags are all set up with defaults and held for
    // the composable's lifetime.
    var isPlaying by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var isPipMode by remember { mutableStateOf(false) }

    // Fast forward/rewind state
    var fastForwardSpeed by remember { mutableIntStateOf(1) }
    var rewindSpeed by remember { mutableIntStateOf(1) }
    var isSeeking by remember { mutableStateOf(false) }

    // Track selector
    val trackSelector = remember(context) {
        // The selector is remembered per context, so it is only rebuilt if the context changes.
        // The track selection functions read its current mapping.
        DefaultTrackSelector(context)
    }

    // Track states
    var availableAudioTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    // Each track list starts empty and is replaced whole, so the UI always sees one consistent
    // list.
    var availableSubtitleTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var activeAudioTrack by remember { mutableStateOf<TrackInfo?>(null) }
    var activeSubtitleTrack by remember { mutableStateOf<TrackInfo?>(null) }

    // The host view is needed to reach the Activity window and its insets controller.
    val view = LocalView.current

    // Immersive mode
    LaunchedEffect(view, showMenu) {
        // Without an Activity there is no window, and the effect does nothing. The effect reruns
        // whenever showMenu changes.
        val window = (view.context as? Activity)?.window ?: return@LaunchedEffect
        val insetsController = WindowCompat.getInsetsController(window, view)
        // Bars show together with the menu. While hidden, a swipe brings them back briefly without
        // leaving immersive mode.
        if (showMenu) insetsController.show(WindowInsetsCompat.Type.systemBars())
        else {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    // Enters picture-in-picture mode, keeping playback running
    fun enterPiPMode() {
        // The PiP flag is set before the API check. The window call needs API 26 or higher and an
        // Activity context.
        isPipMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activity = context as? Activity ?: return

            // Ensure playback continues in PiP mode
            when (playerType) {
                PlayerType.EXO_PLAYER -> {
                    // Playback is started on the active engine before entering PiP, so the small
                    // window shows playing video.
                    exoPlayer?.play()
                }
                PlayerType.VLC_PLAYER -> {
                    mediaPlayer?.play()
                }
            }

            // The PiP window is always requested at 16:9, whatever the video's own shape.
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            activity.enterPictureInPictureMode(params)
        }
    }

    // Function to restart hide UI timer
    fun restartHideUiTimer() {
        // The previous job is cancelled first, so only the newest timer can hide the menu: five
        // seconds after the last call, not the first.
        hideUiJob?.cancel()
        hideUiJob = scope.launch {
            delay(5000)
            if (showMenu) {
                showMenu = false
            }
        }
    }

    // Create video layout based on player type
    fun createVideoLayout(ctx: Context): FrameLayout {
        // Each player type gets a matching view, which is also saved to state. For VLC it attaches
        // only if no views are attached yet, so a second view never replaces the first.
        return when (playerType) {
            PlayerType.EXO_PLAYER -> {
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    player = exoPlayer
                    playerView = this
                }
            }
            PlayerType.VLC_PLAYER -> {
                VLCVideoLayout(ctx).apply {
                    vlcVideoLayout = this
                    mediaPlayer?.let { player ->
                        if (!player.vlcVout.areViewsAttached()) {
                            player.attachViews(this, null, false, false)
                        }
                    }
                }
            }
        }
    }

    // Update video layout based on player type and aspect ratio
    fun updateVideoLayout(view: FrameLayout) {
        // The view is ignored unless its class matches the current player type, which guards
        // against a stale view after the type changes.
        when (playerType) {
            PlayerType.EXO_PLAYER -> {
                if (view is PlayerView) {
                    view.player = exoPlayer
                    val playerAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second
                    // ExoPlayer has no fixed-ratio modes, so "16:9" and "4:3" both fall back to
                    // FIT.
                    view.resizeMode = when (playerAspectRatio) {
                        "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            }
            PlayerType.VLC_PLAYER -> {
                if (view is VLCVideoLayout) {
                    mediaPlayer?.let { player ->
                        if (!player.vlcVout.areViewsAttached()) {
                            // The attach is skipped if views are already attached, so repeated
                            // updates never attach twice.
                            player.attachViews(view, null, false, false)
                        }
                        val playerAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second
                        when (playerAspectRatio) {
                            "1:1" -> {
                                // "1:1" is forced as the ratio, and then scale 1.1 enlarges the
                                // picture a little beyond the window.
                                player.setScale(0f)
                                player.aspectRatio = "1:1"
                                player.setScale(1.1f)
                            }
                            "fit" -> {
                                player.setScale(0f)
                                // A null ratio lets VLC use the video's own ratio, and scale 0
                                // fits it to the window.
                                player.aspectRatio = null
                            }
                            "fill" -> {
                                player.setScale(0f)
                                player.aspectRatio = ""
                                val displayMetrics = context.resources.displayMetrics
                                // The ratio is built from screen pixels, so a 1920 by 1080 display
                                // gives "1920:1080" and the picture stretches to fill the screen.
                                val sar = "${displayMetrics.widthPixels}:${displayMetrics.heightPixels}"
                                player.aspectRatio = sar
                            }
                            else -> {
                                player.setScale(0f)
                                // Any other option key, "16:9" or "4:3", is passed to VLC directly
                                // as the ratio string.
                                player.aspectRatio = playerAspectRatio
                            }
                        }
                    }
                }
            }
        }
    }

    // Every track in every group of the player's current tracks is checked. The group and track
    // indices are kept with each entry so a later override can point back at it.
    fun extractAudioTracks(exoPlayer: ExoPlayer) {
        val tracks = mutableListOf<TrackInfo>()
        val trackGroups = exoPlayer.currentTracks

        for (trackGroupIndex in 0 until trackGroups.groups.size) {
            val trackGroup = trackGroups.groups[trackGroupIndex]
            for (trackIndex in 0 until trackGroup.length) {
                if (trackGroup.getTrackFormat(trackIndex).pixelWidthHeightRatio == 0f) { // Single Audio track
                    val format = trackGroup.getTrackFormat(trackIndex)
                    val language = format.language ?: "Unknown"
                    // When there is no label, the name uses the one-based index within the group,
                    // so the first track is "Audio Track 1". A missing language becomes "Unknown".
                    val label = format.label ?: "Audio Track ${trackIndex + 1}"
                    tracks.add(TrackInfo(trackGroupIndex, trackIndex, label, language))
                }
            }
        }
        availableAudioTracks = tracks
    }

    fun onAudioTrackSelected(selectedTrack: TrackInfo) {
        activeAudioTrack = selectedTrack

        // The mapping is null before the selector has mapped any tracks, and then only the VLC
        // path below runs.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    // The override targets the first audio renderer, using the group and track
                    // indices stored in TrackInfo, and the loop stops after it.
                    val overrideParams = trackSelector.buildUponParameters()
                        .setSelectionOverride(
                            rendererIndex,
                            trackGroups,
                            DefaultTrackSelector.SelectionOverride(
                                selectedTrack.groupIndex,
                                selectedTrack.trackIndex
                            )
                        )
                    trackSelector.setParameters(overrideParams.build())
                    break
                }
            }
        }

        // VLC fallback
        mediaPlayer?.let { vlcPlayer ->
            vlcPlayer.setAudioTrack(selectedTrack.trackIndex)
        }
    }

    fun onSubtitleTrackSelected(selectedTrack: TrackInfo?) {
        activeSubtitleTrack = selectedTrack

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    // No selection clears this renderer's overrides and disables it, turning
                    // subtitles off. A selection sets an override and re-enables the renderer,
                    // undoing an earlier disable.
                    val overrideParams = if (selectedTrack == null) {
                        trackSelector.buildUponParameters()
                            .clearSelectionOverrides(rendererIndex)
                            .setRendererDisabled(rendererIndex, true)
                    } else {
                        trackSelector.buildUponParameters()
                            .setSelectionOverride(
                                rendererIndex,
                                trackGroups,
                                DefaultTrackSelector.SelectionOverride(
                                    selectedTrack.groupIndex,
                                    selectedTrack.trackIndex
                                )
                            )
                            .setRendererDisabled(rendererIndex, false)
                    }
                    trackSelector.setParameters(overrideParams.build())
                    break
                }
            }
        }

        // VLC fallback
        mediaPlayer?.let { vlcPlayer ->
            if (selectedTrack == null) {
                // VLC uses -1 as its subtitle track id for no subtitles.
                vlcPlayer.setSpuTrack(-1) // Disable subtitles
            } else {
                vlcPlayer.setSpuTrack(selectedTrack.trackIndex)
            }
        }
    }

}

// Bottom control bar of the movie player: its focus requesters,
// the seek slider with its key handling, and the row of icon buttons.
@Composable
fun MovieBottomControls(
    focusRequester: FocusRequester,
    isTvDevice: Boolean,
    position: Long,
    duration: Long,
    isPlaying: Boolean,
    onSeek: (Long) -> Unit,
    restartUITimer: () -> Unit,
    onPlayPause: () -> Unit,
    onForward10s: () -> Unit,
    onBackward10s: () -> Unit,
    onTrackSelection: () -> Unit,
    onAspectRatioChange: () -> Unit,
    onPipClick: () -> Unit,
    onPlaybackSpeedClick: () -> Unit,
    onExitClick: () -> Unit,
    onBackPressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    // TV gets larger padding, spacing, text and buttons, since it is viewed from further away.
    val tvPadding = if (isTvDevice) 16.dp else 8.dp
    val tvSpacing = if (isTvDevice) 24.dp else 16.dp
    val tvButtonSize = if (isTvDevice) 60.dp else 45.dp
    val tvTextSize = if (isTvDevice) 18.sp else 14.sp
    val tvIconSize = if (isTvDevice) 24.sp else 18.sp
    val buttonSize = if (isTvDevice) 40.dp else 32.dp

    // Each button has its own requester. focusedIndex marks which button is highlighted for the
    // D-pad.
    val exitFocusRequester = remember { FocusRequester() }
    val minus10sFocusRequester = remember { FocusRequester() }
    val playPauseFocusRequester = remember { FocusRequester() }
    val plus10sFocusRequester = remember { FocusRequester() }
    val aspectRatioFocusRequester = remember { FocusRequester() }
    val pipFocusRequester = remember { FocusRequester() }
    val tracksFocusRequester = remember { FocusRequester() }
    val playbackSpeedFocusRequester = remember { FocusRequester() }
    val sliderFocusRequester = remember { FocusRequester() }
    // The index starts at 2, the play/pause button.
    val focusedIndex = remember { mutableStateOf(2) }
    // The slider only takes focus while this is true, so the D-pad does not land on it by
    // accident.
    val isSliderFocused = remember { mutableStateOf(false) }  // slider focus control

    // These six colors form the bar's vertical gradient, from the first at the top to the last at
    // the bottom.
    val colors = listOf(
        Color(0x40051225),
        Color(0x60051225),
        Color(0x90051225),
        Color(0xC0051225),
        Color(0xE0051225),
        Color(0xFF051225)
    )

    // When the flag turns true the slider is asked for focus; turning it false is handled in the
    // key handler by moving focus elsewhere.
    LaunchedEffect(isSliderFocused.value) {
        if (isSliderFocused.value) {
            sliderFocusRequester.requestFocus()
        }
    }

    // The handler is rebuilt whenever the position or a callback changes, because the lambda
    // captures position by value and would otherwise seek from a stale point.
    val onSliderKeyEvent = remember(position, duration, onSeek, restartUITimer) {
        { keyEvent: KeyEvent ->
            val native = keyEvent.nativeKeyEvent
            if (native.action == android.view.KeyEvent.ACTION_DOWN) {
                when (native.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        restartUITimer()
                        // Left seeks back 60 seconds, no lower than zero. From 45000 the result is
                        // max(-15000, 0), which is 0.
                        val newPosition = (position - 60_000).coerceAtLeast(0L)
                        onSeek(newPosition)
                        true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right seeks forward 60 seconds, no further than the duration. From
                        // 100000 with a duration of 130000 the result is 130000.
                        val newPosition = (position + 60_000).coerceAtMost(duration)
                        restartUITimer()
                        onSeek(newPosition)
                        true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER -> {
                        // Enter or centre leaves the slider and puts focus back on play/pause, so
                        // the button row handles the next key.
                        isSliderFocused.value = false
                        playPauseFocusRequester.requestFocus()
                        true
                    }
                    else -> false
                }
            } else {
                // Only key-down events are consumed; key-up events pass through unhandled.
                false
            }
        }
    }

    val onBoxKeyEvent = remember(
        isTvDevice,
        restartUITimer,
        onExitClick,
        onBackward10s,
        onPlayPause,
        onForward10s,
        onTrackSelection,
        onAspectRatioChange,
        onPipClick,
        onPlaybackSpeedClick,
        onBackPressed
    ) {
        // The slider flag and the highlighted index are passed as state holders rather than
        // values, so a handler built once per key set still reads and writes their latest values.
        movieBottomControlsKeyHandler(
            isTvDevice = isTvDevice,
            restartUITimer = restartUITimer,
            playPauseFocusRequester = playPauseFocusRequester,
            onExitClick = onExitClick,
            onBackward10s = onBackward10s,
            onPlayPause = onPlayPause,
            onForward10s = onForward10s,
            onTrackSelection = onTrackSelection,
            onAspectRatioChange = onAspectRatioChange,
            onPipClick = onPipClick,
            onPlaybackSpeedClick = onPlaybackSpeedClick,
            onBackPressed = onBackPressed,
            isSliderFocused = isSliderFocused,
            focusedIndex = focusedIndex
        )
    }

    // The whole bar is one focus target. Its key handler takes remote input, and the buttons only
    // show which one is marked.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(colors))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(onBoxKeyEvent)
    ) {
        Column(
            modifier = Modifier.padding(tvPadding)
        ) {
            // Time display
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both labels are drawn from the polled position and duration values passed in.
                Text(text = formatTime(position), color = Color.White, fontSize = tvTextSize)
                Text(text = formatTime(duration), color = Color.White, fontSize = tvTextSize)
            }

            // Slider
            Slider(
                value = position.toFloat(),
                onValueChange = { onSeek(it.toLong()) },
                modifier = Modifier
                    .focusRequester(sliderFocusRequester)
                    .focusable(isSliderFocused.value)
                    .onKeyEvent(onSliderKeyEvent)
                    .background(if (isSliderFocused.value) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent),
                valueRange = 0f..duration.toFloat(),
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.Gray
                )
            )

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exit
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The exit button has index 0. The three rows each take an equal third of the
                    // width.
                    FocusableIconButton(
                        focused = focusedIndex.value == 0,
                        res = R.drawable.exit_icon,
                        contentDesc = "Exit",
                        onClick = onExitClick,
                        focusRequester = exitFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                }

                // Center
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rewind, play/pause and forward have indices 1 to 3 and sit in the centre
                    // third.
                    FocusableIconButton(
                        focused = focusedIndex.value == 1,
                        res = R.drawable.rewind_10,
                        contentDesc = "Rewind 10s",
                        onClick = onBackward10s,
                        focusRequester = minus10sFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    // The play/pause highlight shows only on TV, and the icon follows the
                    // isPlaying value passed in.
                    FocusableIconButton(
                        focused = focusedIndex.value == 2 && isTvDevice,
                        res = if (isPlaying) R.drawable.pause else R.drawable.play,
                        contentDesc = "Play/Pause",
                        onClick = onPlayPause,
                        focusRequester = playPauseFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 3,
                        res = R.drawable.forward_10,
                        contentDesc = "Forward 10s",
                        onClick = onForward10s,
                        focusRequester = plus10sFocusRequester,
                        size = buttonSize
                    )
                }

                // Right
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Subtitles, aspect ratio, PiP and speed have indices 4 to 7, in the right
                    // third.
                    FocusableIconButton(
                        focused = focusedIndex.value == 4,
                        res = R.drawable.subtitles,
                        contentDesc = "Subtitles",
                        onClick = onTrackSelection,
                        focusRequester = tracksFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 5,
                        res = R.drawable.aspect_ratio,
                        contentDesc = "Aspect Ratio",
                        onClick = onAspectRatioChange,
                        focusRequester = aspectRatioFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 6,
                        res = R.drawable.picture_in_picture,
                        contentDesc = "PiP Mode",
                        onClick = onPipClick,
                        focusRequester = pipFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 7,
                        res = R.drawable.vlc_vitesse,
                        contentDesc = "Speed playback",
                        onClick = onPlaybackSpeedClick,
                        focusRequester = playbackSpeedFocusRequester,
                        size = buttonSize
                    )
                    // A fixed 8 dp space at the end keeps the speed button away from the edge.
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
    }
}
