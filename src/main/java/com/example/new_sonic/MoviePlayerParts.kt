/*
 * Gathers the movie player's helpers for both back ends, ExoPlayer and libVLC. It covers the
 * controls' hide timer, key-handler adapters, track listing and selection, picture-in-picture, and
 * pause and resume on lifecycle changes. It also provides the dialogs and focusable icon used by
 * the bar. Tracks flow in one direction: listTracksOnPlaying or the extractExo functions fill
 * TrackInfo lists, TrackSelectionDialog offers them, and selectTrack applies the choice to
 * whichever player is non-null. The hide timer shares one MutableState<Job?> between callers, so
 * every restart replaces the job that was pending before.
 */
package com.example.new_sonic

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import android.util.Rational
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.example.new_sonic.utils.formatTime
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.MediaPlayer

// Parts of the movie player (VlcMoviesPlayer.kt) that it calls under these names.

// Restarts the 5-second countdown after which the controls hide; one countdown runs at a time.
fun restartHideUiTimer(scope: CoroutineScope, hideUiJob: MutableState<Job?>, onHide: () -> Unit) {
    // Cancelling the pending job first means only the latest countdown can hide the controls. For
    // example, calls at 0s and 3s hide them at 8s, not at 5s.
    hideUiJob.value?.cancel()
    // The new job is stored in the shared state so that the next call can cancel it.
    hideUiJob.value = scope.launch {
        delay(5000)
        onHide()
    }
}

/**
 * This overload uses hiding as clearing showMenu. The job handling is otherwise the same as above.
 */
fun restartHideUiTimer(scope: CoroutineScope, hideUiJob: MutableState<Job?>, showMenu: MutableState<Boolean>) =
    restartHideUiTimer(scope, hideUiJob) { showMenu.value = false }

// The screen keeps showUI itself and hands it over as a getter and a setter.
fun ComposeMoviesKeyHandler(
    isTv: Boolean,
    navController: NavController,
    showUI: () -> Boolean,
    setShowUI: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>
): (KeyEvent) -> Boolean = MoviesScreenKeyHandler(isTv, navController, ForwardingState(showUI, setShowUI), coroutineScope, hideUiJob)

/**
 * Forwards every argument positionally, so the order here must match MovieControlsKeyHandler's
 * parameter order.
 */
fun movieBottomControlsKeyHandler(
    isTvDevice: Boolean,
    restartUITimer: () -> Unit,
    playPauseFocusRequester: FocusRequester,
    onExitClick: () -> Unit,
    onBackward10s: () -> Unit,
    onPlayPause: () -> Unit,
    onForward10s: () -> Unit,
    onTrackSelection: () -> Unit,
    onAspectRatioChange: () -> Unit,
    onPipClick: () -> Unit,
    onPlaybackSpeedClick: () -> Unit,
    onBackPressed: () -> Unit,
    isSliderFocused: MutableState<Boolean>,
    focusedIndex: MutableState<Int>
): (KeyEvent) -> Boolean = MovieControlsKeyHandler(
    isTvDevice, restartUITimer, playPauseFocusRequester, onExitClick, onBackward10s, onPlayPause, onForward10s,
    onTrackSelection, onAspectRatioChange, onPipClick, onPlaybackSpeedClick, onBackPressed, isSliderFocused, focusedIndex
)

// The audio and subtitle tracks of ExoPlayer's tracks, as PlayerTracksListener lists them.
fun extractExoAudioTracks(tracks: Tracks): List<TrackInfo> =
    mutableStateOf<List<TrackInfo>>(emptyList()).also { PlayerTracksListener(it, mutableStateOf(emptyList())).onTracksChanged(tracks) }.value

/**
 * A throwaway PlayerTracksListener writes into a fresh state, and the audio list it fills is
 * discarded. The result is whatever onTracksChanged has written into the subtitle state by the
 * time it returns.
 */
fun extractExoSubtitleTracks(tracks: Tracks): List<TrackInfo> =
    mutableStateOf<List<TrackInfo>>(emptyList()).also { PlayerTracksListener(mutableStateOf(emptyList()), it).onTracksChanged(tracks) }.value

// VLC's audio or subtitle tracks, each under its name or its kind and place ("Audio 2").
fun vlcTracks(tracks: Array<MediaPlayer.TrackDescription>?, kind: String): List<TrackInfo> =
    tracks.orEmpty().mapIndexed { i, track -> TrackInfo(0, track.id, track.name ?: "$kind ${i + 1}") }

// Lists VLC's tracks afresh on each Playing event; set before play(), which sends the first.
fun MediaPlayer.listTracksOnPlaying(audioTracks: MutableState<List<TrackInfo>>, subtitleTracks: MutableState<List<TrackInfo>>) =
    setEventListener { event ->
        if (event.type == MediaPlayer.Event.Playing) {
            // this.audioTracks is the MediaPlayer's own property. The parameter of the same name
            // is the state being written.
            audioTracks.value = vlcTracks(this.audioTracks, "Audio")
            // VLC calls subtitle tracks spu tracks. Each Playing event rebuilds both lists from
            // the player's current tracks.
            subtitleTracks.value = vlcTracks(spuTracks, "Subtitle")
        }
    }

// Applies a choice of TrackSelectionDialog (C.TRACK_TYPE_AUDIO or TEXT; null: subtitles off) to
// the player in use: VLC's track, or ExoPlayer's track selection parameters.
fun selectTrack(type: Int, track: TrackInfo?, exoPlayer: ExoPlayer?, mediaPlayer: MediaPlayer?) {
    // For VLC, the TrackInfo id is the libVLC track id. A null track passes -1, and any type other
    // than audio is treated as subtitles.
    mediaPlayer?.let { if (type == C.TRACK_TYPE_AUDIO) it.setAudioTrack(track?.id ?: -1) else it.setSpuTrack(track?.id ?: -1) }
    exoPlayer?.let { exo ->
        // The group as PlayerTracksListener counts it: among the supported groups of the type.
        val group = exo.currentTracks.groups.filter { it.type == type && it.isSupported }.getOrNull(track?.groupIndex ?: -1)
        // A null track disables the track type. The override is added only when a group was found,
        // and a null track gives index -1, whose getOrNull is null, so track!! is reached only
        // with a track. For example, groupIndex 1 picks the second supported group of the type.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, track == null)
            .apply { if (group != null) setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track!!.trackIndex)) }
            .build()
    }
}

// Enters picture-in-picture with playback running.
fun enterPiPMode(
    context: Context,
    isPipMode: () -> Boolean,
    setPipMode: (Boolean) -> Unit,
    playerType: PlayerType,
    exoPlayer: ExoPlayer?,
    mediaPlayer: MediaPlayer?
) {
    // The method does nothing when already in picture-in-picture or below Android O, since
    // PictureInPictureParams needs API 26.
    if (isPipMode() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Picture-in-picture must be entered through an Activity, so any other Context makes the call
    // do nothing.
    val activity = context as? Activity ?: return
    when (playerType) {
        // Playback is started before entering, so the small window opens with the video running.
        PlayerType.EXO_PLAYER -> exoPlayer?.play()
        PlayerType.VLC_PLAYER -> mediaPlayer?.play()
    }
    // The window is requested at a 16:9 ratio. setPipMode receives enterPictureInPictureMode's
    // boolean result, which is true when the mode was entered.
    setPipMode(activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()))
}

// Pauses the player when the screen stops, unless it plays in picture-in-picture, and plays it
// again on return if it was playing.
@Composable
fun LifecycleAwarePlayer(currentPlayerType: PlayerType, exoPlayer: ExoPlayer?, mediaPlayer: MediaPlayer?, isPlaying: Boolean, isPipMode: Boolean) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets the observer, registered once per key set, read the latest
    // isPlaying and isPipMode without being re-registered.
    val playing = rememberUpdatedState(isPlaying)
    val pip = rememberUpdatedState(isPipMode)
    // A new observer replaces the old one whenever the lifecycle or either player changes, and
    // wasPlaying starts again from false.
    DisposableEffect(lifecycle, currentPlayerType, exoPlayer, mediaPlayer) {
        var wasPlaying = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // When stopping while in picture-in-picture, playback is left running. Otherwise
                // the method records whether it was playing and pauses both players, skipping any
                // that are null.
                Lifecycle.Event.ON_STOP -> if (!pip.value) {
                    wasPlaying = playing.value
                    exoPlayer?.pause()
                    mediaPlayer?.pause()
                }
                // On start, playback resumes only if the last stop recorded it as playing.
                Lifecycle.Event.ON_START -> if (wasPlaying) {
                    exoPlayer?.play()
                    mediaPlayer?.play()
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from pausing players that this composable no
        // longer shows.
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/**
 * Asks whether to continue from the saved position. Dismissing the dialog counts as Start over.
 */
@Composable
fun ResumePlaybackDialog(savedPosition: Int, onResume: () -> Unit, onRestart: () -> Unit) {
    AlertDialog(
        onDismissRequest = onRestart,
        title = { Text("Resume playback?") },
        text = { Text("You stopped at ${formatTime(savedPosition.toLong())}.") },
        confirmButton = { TextButton(onClick = onResume) { Text("Resume") } },
        dismissButton = { TextButton(onClick = onRestart) { Text("Start over") } }
    )
}

/**
 * Bold white text on a half-transparent black band. The caller's modifier is applied before the
 * band and padding.
 */
@Composable
fun MovieTitle(title: String, modifier: Modifier = Modifier, fontSize: TextUnit) {
    Text(
        title,
        color = Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        modifier = modifier.background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * Choosing a speed reports it and then closes the dialog.
 */
@Composable
fun PlaybackSpeedDialog(currentSpeed: Float, onSpeedSelected: (Float) -> Unit, onDismiss: () -> Unit, isTv: Boolean) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Playback speed") },
        text = {
            Column {
                // Only exact matches are bold, so a current speed outside this list leaves every
                // option normal weight.
                listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                    TextButton(onClick = { onSpeedSelected(speed); onDismiss() }) {
                        // The Float prints as written, so 1.0f shows as "1.0x" and 0.75f as
                        // "0.75x".
                        Text("${speed}x", fontWeight = if (speed == currentSpeed) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

/**
 * Every pick reports the track and then closes the dialog. The active tracks are compared with ==
 * to bold the current choice.
 */
@Composable
fun TrackSelectionDialog(
    isTv: Boolean,
    audioTracks: List<TrackInfo>,
    subtitleTracks: List<TrackInfo>,
    activeAudioTrack: TrackInfo?,
    activeSubtitleTrack: TrackInfo?,
    onAudioTrackSelected: (TrackInfo) -> Unit,
    onSubtitleTrackSelected: (TrackInfo?) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tracks") },
        text = {
            Column {
                Text("Audio", fontWeight = FontWeight.Bold)
                audioTracks.forEach { track ->
                    TextButton(onClick = { onAudioTrackSelected(track); onDismiss() }) {
                        Text(track.label, fontWeight = if (track == activeAudioTrack) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                Text("Subtitles", fontWeight = FontWeight.Bold)
                // Off reports null, which selectTrack turns into disabling the text track type.
                TextButton(onClick = { onSubtitleTrackSelected(null); onDismiss() }) {
                    Text("Off", fontWeight = if (activeSubtitleTrack == null) FontWeight.Bold else FontWeight.Normal)
                }
                subtitleTracks.forEach { track ->
                    TextButton(onClick = { onSubtitleTrackSelected(track); onDismiss() }) {
                        Text(track.label, fontWeight = if (track == activeSubtitleTrack) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

// A control of the player's bar: its icon, ringed while the D-pad is on it.
@Composable
fun FocusableIconButton(focused: Boolean, res: Int, contentDesc: String, onClick: () -> Unit, focusRequester: FocusRequester, size: Dp) {
    // focusRequester comes before focusable so that requests reach this node. The box is 12dp
    // larger than the icon to leave room for the ring, so size 32dp gives a 44dp box. The ring
    // shows only when the caller passes focused as true.
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusable()
            .size(size + 12.dp)
            .border(2.dp, if (focused) Color.White else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(painterResource(res), contentDescription = contentDesc, tint = Color.White, modifier = Modifier.size(size))
    }
}
