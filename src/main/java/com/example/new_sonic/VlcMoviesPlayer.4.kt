package com.example.new_sonic

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

enum class PlayerType {
    EXO_PLAYER, VLC_PLAYER
}

data class TrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String? = null
)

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
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var vlcVideoLayout by remember { mutableStateOf<VLCVideoLayout?>(null) }
    var libVLC by remember { mutableStateOf<LibVLC?>(null) }
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    /**
     * The menu starts visible, so the system bars are shown first and the hide timer must hide
     * them.
     */
    var showMenu by remember { mutableStateOf(true) }
    var hideUiJob by remember { mutableStateOf<Job?>(null) }
    /**
     * Index into aspectRatioOptions; 0 selects "fit" as the starting mode.
     */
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
        DefaultTrackSelector(context)
    }

    // Track states
    var availableAudioTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var availableSubtitleTracks by remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    var activeAudioTrack by remember { mutableStateOf<TrackInfo?>(null) }
    var activeSubtitleTrack by remember { mutableStateOf<TrackInfo?>(null) }

    val view = LocalView.current

    // Immersive mode
    LaunchedEffect(view, showMenu) {
        // Without an Activity there is no window, so the bars are left alone. This effect reruns
        // whenever showMenu changes.
        val window = (view.context as? Activity)?.window ?: return@LaunchedEffect
        val insetsController = WindowCompat.getInsetsController(window, view)
        if (showMenu) insetsController.show(WindowInsetsCompat.Type.systemBars())
        else {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // While hidden, a swipe reveals the bars temporarily without changing showMenu.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    // Enters picture-in-picture mode, keeping playback running
    fun enterPiPMode() {
        // The flag is set before the version and Activity checks, so it becomes true even when no
        // picture-in-picture window opens.
        isPipMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activity = context as? Activity ?: return

            // Ensure playback continues in PiP mode
            when (playerType) {
                PlayerType.EXO_PLAYER -> {
                    // Playback is resumed before the switch, so the small window starts playing.
                    exoPlayer?.play()
                }
                PlayerType.VLC_PLAYER -> {
                    mediaPlayer?.play()
                }
            }

            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            activity.enterPictureInPictureMode(params)
        }
    }

    // Function to restart hide UI timer
    fun restartHideUiTimer() {
        // Only one countdown runs at a time, and each call restarts the full 5-second window.
        hideUiJob?.cancel()
        hideUiJob = scope.launch {
            delay(5000)
            if (showMenu) {
                showMenu = false
            }
        }
    }

    // Create video layout based on player type
    fun createVideoLayout(ctx: android.content.Context): FrameLayout {
        // The layout type follows playerType when it is created, and the new view is stored in
        // state for later updates.
        return when (playerType) {
            PlayerType.EXO_PLAYER -> {
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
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
        when (playerType) {
            PlayerType.EXO_PLAYER -> {
                if (view is PlayerView) {
                    view.player = exoPlayer
                    // The index must stay within the five options. For ExoPlayer, "16:9" and "4:3"
                    // fall back to fit, and "1:1" crops to fill the view.
                    val playerAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second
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
                            player.attachViews(view, null, false, false)
                        }
                        val playerAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second
                        when (playerAspectRatio) {
                            "1:1" -> {
                                // Scale 0 lets VLC fit the video automatically; the square ratio
                                // is then shown at a fixed 1.1 scale factor.
                                player.setScale(0f)
                                player.aspectRatio = "1:1"
                                player.setScale(1.1f)
                            }
                            "fit" -> {
                                player.setScale(0f)
                                // A null ratio makes VLC use the source's own aspect ratio.
                                player.aspectRatio = null
                            }
                            "fill" -> {
                                player.setScale(0f)
                                player.aspectRatio = ""
                                val displayMetrics = context.resources.displayMetrics
                                // Fill uses the screen's pixel size as the ratio: a 2400x1080
                                // display gives "2400:1080", stretching the picture to the
                                // screen's shape.
                                val sar = "${displayMetrics.widthPixels}:${displayMetrics.heightPixels}"
                                player.aspectRatio = sar
                            }
                            else -> {
                                player.setScale(0f)
                                player.aspectRatio = playerAspectRatio
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the audio list from scratch on each call. Group and track indexes are kept for
     * later selection overrides. Labels count from 1 within each group, so trackIndex 0 gives
     * "Audio Track 1", and labels can repeat across groups.
     */
    fun extractAudioTracks(exoPlayer: ExoPlayer) {
        val tracks = mutableListOf<TrackInfo>()
        val trackGroups = exoPlayer.currentTracks

        for (trackGroupIndex in 0 until trackGroups.groups.size) {
            val trackGroup = trackGroups.groups[trackGroupIndex]
            for (trackIndex in 0 until trackGroup.length) {
                if (trackGroup.getTrackFormat(trackIndex).pixelWidthHeightRatio == 0f) { // Single Audio track
                    val format = trackGroup.getTrackFormat(trackIndex)
                    val language = format.language ?: "Unknown"
                    val label = format.label ?: "Audio Track ${trackIndex + 1}"
                    tracks.add(TrackInfo(trackGroupIndex, trackIndex, label, language))
                }
            }
        }
        availableAudioTracks = tracks
    }

    /**
     * Applies the choice to both engines. The ExoPlayer override goes only to the first audio
     * renderer, and VLC is given the same track index.
     */
    fun onAudioTrackSelected(selectedTrack: TrackInfo) {
        activeAudioTrack = selectedTrack

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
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

    /**
     * A null track means subtitles off: ExoPlayer overrides are cleared and the text renderer
     * disabled, and VLC gets track -1. Without mapped track info, only the VLC side runs.
     */
    fun onSubtitleTrackSelected(selectedTrack: TrackInfo?) {
        activeSubtitleTrack = selectedTrack

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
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
                vlcPlayer.setSpuTrack(-1) // Disable subtitles
            } else {
                vlcPlayer.setSpuTrack(selectedTrack.trackIndex)
            }
        }
    }

}
