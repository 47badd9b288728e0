package com.example.new_sonic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.Job
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * These accessors only read or write the wrapped Compose state, and a write makes composables that
 * read that state recompose.
 */
private fun getPlayerType(playerType: MutableState<PlayerType>): PlayerType = playerType.value

private fun setPlayerType(playerType: MutableState<PlayerType>, type: PlayerType): Unit {
    val state = playerType
    state.value = type
}

private fun getMediaPlayer(mediaPlayer: MutableState<MediaPlayer?>): MediaPlayer? = mediaPlayer.value

private fun setMediaPlayer(mediaPlayerState: MutableState<MediaPlayer?>, mediaPlayer: MediaPlayer?): Unit {
    val state = mediaPlayerState
    state.value = mediaPlayer
}

private fun getLibVLC(libVLC: MutableState<LibVLC?>): LibVLC? = libVLC.value

private fun setLibVLC(libVLCState: MutableState<LibVLC?>, libVLC: LibVLC?): Unit {
    val state = libVLCState
    state.value = libVLC
}

private fun getVlcVideoLayout(vlcVideoLayout: MutableState<VLCVideoLayout?>): VLCVideoLayout? = vlcVideoLayout.value

private fun setVlcVideoLayout(vlcVideoLayout: MutableState<VLCVideoLayout?>, layout: VLCVideoLayout?): Unit {
    val state = vlcVideoLayout
    state.value = layout
}

private fun getExoPlayer(exoPlayerState: MutableState<ExoPlayer?>): ExoPlayer? = exoPlayerState.value

private fun setExoPlayer(exoPlayerState: MutableState<ExoPlayer?>, exoPlayer: ExoPlayer?): Unit {
    val state = exoPlayerState
    state.value = exoPlayer
}

private fun getPlayerView(playerViewState: MutableState<PlayerView?>): PlayerView? = playerViewState.value

private fun setPlayerView(playerViewState: MutableState<PlayerView?>, playerView: PlayerView?): Unit {
    val state = playerViewState
    state.value = playerView
}

private fun getCurrentAspectRatioIndex(currentAspectRatioIndex: MutableState<Int>): Int = currentAspectRatioIndex.value

private fun setCurrentAspectRatioIndex(currentAspectRatioIndex: MutableState<Int>, index: Int): Unit {
    val state = currentAspectRatioIndex
    state.value = index
}

private fun isInPiPMode(inPiPMode: MutableState<Boolean>): Boolean = inPiPMode.value

private fun setInPiPMode(inPiPMode: MutableState<Boolean>, isPip: Boolean): Unit {
    val state = inPiPMode
    state.value = isPip
}

private fun isPlaying(playingState: MutableState<Boolean>): Boolean = playingState.value

private fun setPlaying(playingState: MutableState<Boolean>, playing: Boolean): Unit {
    val state = playingState
    state.value = playing
}

private fun getPosition(position: MutableState<Long>): Long = position.value

private fun setPosition(position: MutableState<Long>, pos: Long): Unit {
    val state = position
    state.value = pos
}

private fun getDuration(duration: MutableState<Long>): Long = duration.value

private fun setDuration(duration: MutableState<Long>, dur: Long): Unit {
    val state = duration
    state.value = dur
}

private fun getShowMenu(showMenu: MutableState<Boolean>): Boolean = showMenu.value

private fun setShowMenu(showMenu: MutableState<Boolean>, show: Boolean): Unit {
    val state = showMenu
    state.value = show
}

private fun getShowResumeDialog(showResumeDialog: MutableState<Boolean>): Boolean = showResumeDialog.value

private fun setShowResumeDialog(showResumeDialog: MutableState<Boolean>, show: Boolean): Unit {
    val state = showResumeDialog
    state.value = show
}

/**
 * The saved position here is an Int, while the position and duration states above hold Long
 * values.
 */
private fun getSavedPlaybackPosition(savedPlaybackPosition: MutableState<Int>): Int = savedPlaybackPosition.value

private fun setSavedPlaybackPosition(savedPlaybackPosition: MutableState<Int>, pos: Int): Unit {
    val state = savedPlaybackPosition
    state.value = pos
}

private fun getAudioTracks(audioTracks: MutableState<List<TrackInfo>>): List<TrackInfo> = audioTracks.value

private fun setAudioTracks(audioTracks: MutableState<List<TrackInfo>>, tracks: List<TrackInfo>): Unit {
    val state = audioTracks
    state.value = tracks
}

private fun getSubtitleTracks(subtitleTracks: MutableState<List<TrackInfo>>): List<TrackInfo> = subtitleTracks.value

private fun setSubtitleTracks(subtitleTracks: MutableState<List<TrackInfo>>, tracks: List<TrackInfo>): Unit {
    val state = subtitleTracks
    state.value = tracks
}

private fun getActiveAudioTrack(activeAudioTrack: MutableState<TrackInfo?>): TrackInfo? = activeAudioTrack.value

private fun setActiveAudioTrack(activeAudioTrack: MutableState<TrackInfo?>, track: TrackInfo?): Unit {
    val state = activeAudioTrack
    state.value = track
}

private fun getActiveSubtitleTrack(activeSubtitleTrack: MutableState<TrackInfo?>): TrackInfo? = activeSubtitleTrack.value

private fun setActiveSubtitleTrack(activeSubtitleTrack: MutableState<TrackInfo?>, track: TrackInfo?): Unit {
    val state = activeSubtitleTrack
    state.value = track
}

private fun getShowTrackSelection(showTrackSelection: MutableState<Boolean>): Boolean = showTrackSelection.value

private fun setShowTrackSelection(showTrackSelection: MutableState<Boolean>, show: Boolean): Unit {
    val state = showTrackSelection
    state.value = show
}

/**
 * Uses floatValue so the speed is stored without boxing a Float.
 */
private fun getPlaybackSpeed(playbackSpeed: MutableFloatState): Float = playbackSpeed.floatValue

private fun setPlaybackSpeed(playbackSpeed: MutableFloatState, speed: Float): Unit {
    val state = playbackSpeed
    state.floatValue = speed
}

private fun getShowPlaybackSpeedDialog(showPlaybackSpeedDialog: MutableState<Boolean>): Boolean = showPlaybackSpeedDialog.value

private fun setShowPlaybackSpeedDialog(showPlaybackSpeedDialog: MutableState<Boolean>, show: Boolean): Unit {
    val state = showPlaybackSpeedDialog
    state.value = show
}

private fun getHideUiJob(hideUiJob: MutableState<Job?>): Job? = hideUiJob.value

private fun setHideUiJob(hideUiJob: MutableState<Job?>, job: Job?): Unit {
    val state = hideUiJob
    state.value = job
}

/**
 * This state is separate from the one behind isInPiPMode, so setting one leaves the other
 * unchanged.
 */
private fun isPipMode(isPipMode: MutableState<Boolean>): Boolean = isPipMode.value

private fun setPipMode(isPipMode: MutableState<Boolean>, value: Boolean): Unit {
    val state = isPipMode
    state.value = value
}

/**
 * Steps to the next entry in aspectRatioOptions, applies it to the active player where it can,
 * then reports the display name.
 */
private fun toggleAspectRatio(aspectRatioOptions: List<Pair<String, String>>, context: Context, currentAspectRatioIndex: MutableState<Int>, playerType: MutableState<PlayerType>, playerView: MutableState<PlayerView?>, mediaPlayer: MutableState<MediaPlayer?>): Unit {
    // Advances the index by one and wraps, e.g. with three options index 2 becomes (2 + 1) % 3 =
    // 0. An empty option list makes the modulo throw ArithmeticException before the state is
    // written.
    currentAspectRatioIndex.value = (getCurrentAspectRatioIndex(currentAspectRatioIndex) + 1) % aspectRatioOptions.size
    // Reads the index stored just above, so this lookup must stay after that write.
    val currentOption = aspectRatioOptions.get(getCurrentAspectRatioIndex(currentAspectRatioIndex))
    // The first element of each pair is only used for the toast, and the second is the key matched
    // against the resize modes.
    val displayName = currentOption.component1()
    val ratio = currentOption.component2()
    when (getPlayerType(playerType)) {
        com.example.new_sonic.PlayerType.EXO_PLAYER -> {
            val view = getPlayerView(playerView)
            // With no view yet, the index still advances and the toast still shows, so the index
            // and the view's resize mode can differ.
            if (view != null) {
                // Resize modes: 0 = fit, 3 = fill, 4 = zoom
                val resizeMode: Int = when (ratio) {
                    "fit" -> 0
                    "fill" -> 3
                    "1:1" -> 4
                    else -> 0
                }
                // Any ratio string other than "fit", "fill" or "1:1" falls back to mode 0.
                view.resizeMode = resizeMode
            }
        }
        com.example.new_sonic.PlayerType.VLC_PLAYER -> {
            // The VLC player's aspect ratio is left unchanged
            if (getMediaPlayer(mediaPlayer) != null) {
            }
        }
    }
    // Shown for both player types, whether or not a view or player received a change.
    Toast.makeText(context, "Aspect Ratio: $displayName", Toast.LENGTH_SHORT).show()
}
