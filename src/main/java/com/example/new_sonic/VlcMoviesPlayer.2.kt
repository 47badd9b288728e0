package com.example.new_sonic

import android.content.Context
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.mediarouter.app.MediaRouteButton
import androidx.navigation.NavController
import com.example.new_sonic.ui.GestureFeedbackOverlay
import com.example.new_sonic.utils.CastHelper
import com.example.new_sonic.utils.PlayerGestureDetector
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

@Composable
fun ComposeMoviesScreen(
    item: Map<String, Any>,
    navController: NavController,
) {
    val context = LocalContext.current

    // The player type is read from preferences once, when this screen is first composed.
    val playerTypeState = remember { mutableStateOf(PlayerPreferences.getPlayerTypeForMoviesSeries(context)) }

    // Player instances
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val libVLCState = remember { mutableStateOf<LibVLC?>(null) }
    val vlcVideoLayoutState = remember { mutableStateOf<VLCVideoLayout?>(null) }
    val exoPlayerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val playerViewState = remember { mutableStateOf<StyledPlayerView?>(null) }

    val aspectRatioOptions = listOf("Fit" to "fit", "Fill" to "fill", "Original" to "1:1")
    // Index 1 selects "Fill" at start. `toggleAspectRatio` returns the next index, which is stored
    // back here.
    var currentAspectRatioIndex by remember { mutableStateOf(1) }
    val aspectRatio = aspectRatioOptions[currentAspectRatioIndex].second

    var filterApplied by remember { mutableStateOf(false) }

    // Extract item properties
    val videoId = (item["id"] as? Double)?.toInt() ?: 0
    val videoTitle = item["displayName"] as? String ?: "Unknown Movie"
    val videoUrl = item["sourceUrl"] as? String ?: ""



    // This flag is flipped locally on play/pause and never read back from the players, so it
    // starts as true to match the auto-started playback.
    var isPlaying by remember { mutableStateOf(true) } // Default to playing
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var showUI by remember { mutableStateOf(false) }
    var showResumeDialog by remember { mutableStateOf(false) }
    var savedPlaybackPosition by remember { mutableStateOf(0) }

    // Track selection state
    var audioTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var subtitleTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var activeAudioTrack by remember { mutableStateOf<TrackInfo?>(null) }
    var activeSubtitleTrack by remember { mutableStateOf<TrackInfo?>(null) }
    var showTrackSelection by remember { mutableStateOf(false) }

    // Track previous positions by video ID
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // The position under this key is in milliseconds, truncated to Int when saved and widened back
    // to Long when seeking.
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
    val rootFocusRequester = remember { FocusRequester() }

    // Auto-hide UI job
    val hideUiJob = remember { mutableStateOf<Job?>(null) }

    // Detect if the device is a TV
    val isTv = isTvDevice(context)

    // Picture-in-Picture state for mobile
    var isPipMode by remember { mutableStateOf(false) }

    // Initialize gesture detector for mobile devices only
    val gestureDetector = remember {
        // On TV there is no gesture detector. Every later use checks for null as well as `isTv`.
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
                onSwipeToSeek = { showUI }
            )
        } else null
    }

    val castHelper = remember {
        CastHelper(context) { isCasting ->
            Log.d("Cast", "Cast state changed: $isCasting")
        }
    }

    // Cast setup runs once per screen, and the dispose effect below is its matching cleanup.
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
    val isPlayingback = when (playerTypeState.value) {
        // The `when` covers both player types, so adding a type requires a branch here.
        PlayerType.EXO_PLAYER -> exoPlayerState.value?.isPlaying ?: false
        PlayerType.VLC_PLAYER -> mediaPlayerState.value?.isPlaying ?: false
    }
    LifecycleAwarePlayer(
        currentPlayerType = playerTypeState.value,
        exoPlayer = exoPlayerState.value,
        mediaPlayer = mediaPlayerState.value,
        isPlaying = isPlayingback,
        isPipMode = isPipMode
    )


    // Setup player based on type
    LaunchedEffect (videoUrl, playerTypeState.value) {
        Log.d("video url", videoUrl)
        if (playerTypeState.value == PlayerType.EXO_PLAYER) {
            // This effect restarts on every URL or player type change. The old ExoPlayer is
            // released before a new one is built, so two decoders never run at once.
            exoPlayerState.value?.release()

            try {
                val exo = ExoPlayer.Builder(context)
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

                val mediaItem = MediaItem.fromUri(videoUrl)

                exo.setMediaItem(mediaItem)
                exo.prepare()
                exo.play()

                exo.addListener(object : Player.Listener {
                    override fun onTracksChanged(tracks: Tracks) {
                        audioTracks = extractExoAudioTracks(tracks)
                        subtitleTracks = extractExoSubtitleTracks(tracks)
                    }
                })

                // The player is published to state only after it is prepared and has its listener.
                // That restarts the position loop and makes it visible to the view and controls.
                exoPlayerState.value = exo
            } catch (e: Exception) {
                Log.e("ExoPlayer", "Init error", e)
            }

        } else if (playerTypeState.value == PlayerType.VLC_PLAYER) {
            // Teardown order is stop, detach views, release the player, then release LibVLC,
            // because the MediaPlayer was created from that LibVLC instance.
            mediaPlayerState.value?.stop()
            mediaPlayerState.value?.detachViews()
            mediaPlayerState.value?.release()
            libVLCState.value?.release()

            try {
                val options = ArrayList<String>().apply {
                    // Options starting with "--" apply to the whole LibVLC instance, and caching
                    // is given in milliseconds.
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
                val media = Media(vlc, Uri.parse(videoUrl)).apply {
                    // Options starting with ":" apply to this Media only. They set HTTP headers,
                    // reconnect behaviour and caching for this stream.
                    addOption(":http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    addOption(":http-referrer=https://www.dailymotion.com/")
                    addOption(":http-reconnect")
                    addOption(":network-caching=1500")
                }

                media.parse()

                mp.setMedia(media)

                mp.setEventListener { event ->
                    when (event.type) {
                        // The track lists are rebuilt from scratch on every Playing event, so
                        // resuming after a pause replaces them rather than appending duplicates.
                        MediaPlayer.Event.Playing -> {
                            val audioList = ArrayList<TrackInfo>()
                            val subList = ArrayList<TrackInfo>()

                            mp.audioTracks?.forEachIndexed { i, track ->
                                val name = track.name ?: "Audio ${i + 1}"
                                audioList.add(TrackInfo(0, track.id, name))
                            }

                            mp.spuTracks?.forEachIndexed { i, track ->
                                val name = track.name ?: "Subtitle ${i + 1}"
                                subList.add(TrackInfo(0, track.id, name))
                            }

                            // Update UI with available tracks
                            audioTracks = audioList
                            subtitleTracks = subList
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            Log.e("VLC", "Playback error")
                        }
                    }
                }

                // Start playback
                mp.play()

                libVLCState.value = vlc
                mediaPlayerState.value = mp
                // Views are attached here when the layout already exists. Otherwise the
                // AndroidView factory attaches them, so whichever side is ready second does it.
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
        // Keyed on player type, so switching players releases both engines and clears their state
        // before the setup effect builds the new one.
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

    // Used before entering picture-in-picture so the controls are not shown in the small window.
    fun hideUI() {
        showUI = false
    }

    // Track playback position
    LaunchedEffect (exoPlayerState.value, mediaPlayerState.value) {
        // Positions are polled every 500 ms and only while playing, so a paused player keeps its
        // last shown position. The loop restarts whenever either player instance changes.
        while (true) {
            if (exoPlayerState.value?.isPlaying == true) {
                // The state is read again after the null check. `!!` holds only while no other
                // code nulls it between the two reads.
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
        // Focus follows the overlay, so D-pad keys reach the controls when shown and the root key
        // handler when hidden.
        if (showUI) {
            playButtonFocusRequester.requestFocus()
        } else {
            rootFocusRequester.requestFocus()
        }
    }

    // Offer to resume from the saved position
    LaunchedEffect(videoId) {
        Log.d("item map", item.toString())
        val savedPosition = prefs.getInt(progressKey, 0)
        Log.d("Saved Position", savedPosition.toString())
        Log.d("SAVED PROGRESS KEY", progressKey)

        // Only a stored position above 1483 opens the resume dialog. A missing key reads as 0 and
        // never does. For example, 1483 starts from the beginning with no prompt, while 1484 asks
        // first.
        if (savedPosition > 1483) {
            savedPlaybackPosition = savedPosition
            showResumeDialog = true
        }
    }

    // Save the final position when navigating away
    DisposableEffect (Unit) {
        onDispose {
            // Save playback position
            exoPlayerState.value?.currentPosition?.let { currentPos ->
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
                    // Swipe gestures are off while the controls are visible, so drags and taps
                    // reach the controls instead of seeking.
                    Modifier.playerGestureDetector(gestureDetector, enabled = !showUI)
                } else Modifier
            )
            .pointerInput(Unit) {
                // Each tap toggles the controls and restarts the auto-hide timer, so shown
                // controls disappear after the timer if untouched.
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
                    // The handler reads and writes `showUI` through lambdas, so the remembered
                    // instance always sees the current value without being rebuilt.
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
        // `key` discards the AndroidView when the player type changes, because the factory runs
        // only once per view and would keep the old player's surface.
        key(playerTypeState.value) {
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )

                        when (playerTypeState.value) {
                            PlayerType.EXO_PLAYER -> {
                                val playerView = StyledPlayerView(ctx).apply {
                                    useController = false
                                    // The player is read once, when the view is created.
                                    player = exoPlayerState.value
                                }
                                playerViewState.value = playerView
                                addView(playerView, params)
                            }

                            PlayerType.VLC_PLAYER -> {
                                val vlcVideoLayout = VLCVideoLayout(ctx)
                                vlcVideoLayoutState.value = vlcVideoLayout
                                addView(vlcVideoLayout, params)
                                // Views are attached here when the VLC player was created before
                                // this layout existed.
                                mediaPlayerState.value?.attachViews(vlcVideoLayout, null, false, false)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    when (playerTypeState.value) {
                        PlayerType.EXO_PLAYER -> {
                            // "fit" and "fill" map directly. Any other value, including "1:1",
                            // uses zoom.
                            exoPlayerState.value?.let {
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
                                    // VLC uses the labels, not the values. "Fit" gives scale 1
                                    // with no forced aspect, while both "Fill" and "Original" give
                                    // scale 0 with "16:9".
                                    player.scale = if (aspectRatioOptions[currentAspectRatioIndex].first == "Fit") 1f else 0f
                                    player.aspectRatio = if (aspectRatioOptions[currentAspectRatioIndex].first != "Fit") "16:9" else null
                                } catch (e: Exception) {
                                    // A failure to apply the ratio shows a toast instead of
                                    // crashing the update pass.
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
            ResumePlaybackDialog(
                savedPosition = savedPlaybackPosition,
                onResume = {
                    exoPlayerState.value?.let {
                        // The saved Int milliseconds are widened to Long for both engines' seek
                        // calls.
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
                MovieBottomControls(
                    playButtonFocusRequester = playButtonFocusRequester,
                    isTv = isTv,
                    currentPosition = position,
                    duration = duration,
                    isPlaying = isPlaying,
                    onSeek = { newPosition ->
                        exoPlayerState.value?.seekTo(newPosition)
                            ?: mediaPlayerState.value?.setTime(newPosition)
                        position = newPosition
                    },
                    onInteraction = {
                        restartHideUiTimer(coroutineScope, hideUiJob) {
                            showUI = false
                        }
                    },
                    onPlayPause = {
                        exoPlayerState.value?.let {
                            if (it.isPlaying) it.pause() else it.play()
                        } ?: mediaPlayerState.value?.let {
                            if (it.isPlaying) it.pause() else it.play()
                        }
                        isPlaying = !isPlaying
                    },
                    onSkipForward = {
                        exoPlayerState.value?.let {
                            // Skips are fixed at 10 000 ms, that is 10 s, in either direction.
                            it.seekTo(it.currentPosition + 10000)
                        } ?: mediaPlayerState.value?.let {
                            it.setTime(it.time + 10000)
                        }
                    },
                    onSkipBack = {
                        exoPlayerState.value?.let {
                            it.seekTo(it.currentPosition - 10000)
                        } ?: mediaPlayerState.value?.let {
                            it.setTime(it.time - 10000)
                        }
                    },
                    onTrackSelect = {
                        showTrackSelection = true
                    },
                    onAspectRatio = {
                        toggleAspectRatio(
                            aspectRatioOptions,
                            context,
                            currentAspectRatioIndex,
                            playerTypeState.value,
                            playerViewState.value,
                            mediaPlayerState.value
                        ).also { currentAspectRatioIndex = it }
                    },
                    onPictureInPicture = {
                        hideUI()
                        enterPiPMode(context, isPipMode = { isPipMode }, setPipMode = { isPipMode = it }, playerType = playerTypeState.value, exoPlayer = exoPlayerState.value, mediaPlayer = mediaPlayerState.value)
                    },
                    onPlaybackSpeed = {
                        showPlaybackSpeedDialog = true
                    },
                    onBack = {
                        navController.popBackStack()
                    },
                    onCancel = {
                        showUI = false
                    }
                )
            }
        }

        // Playback speed dialog
        if (showPlaybackSpeedDialog) {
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
                                .setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
                        )
                },
                onSubtitleTrackSelected = { track ->
                    activeSubtitleTrack = track
                    mediaPlayerState.value?.setSpuTrack(track?.id ?: -1)
                        ?: trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setRendererDisabled(C.TRACK_TYPE_TEXT, track == null)
                        )
                },
                onDismiss = { showTrackSelection = false }
            )
        }

        // Gesture feedback overlay for mobile devices
        if (!isTv && gestureDetector != null) {
            GestureFeedbackOverlay(
                gestureType = gestureDetector.gestureType.value,
                gestureValue = gestureDetector.gestureValue.value,
                gestureProgress = gestureDetector.gestureProgress.value,
                showFeedback = gestureDetector.showGestureFeedback.value,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        
        // Cast button overlay (top-right corner)
        if (showUI && !isTv) {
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
