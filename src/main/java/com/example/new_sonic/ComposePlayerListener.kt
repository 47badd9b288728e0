/*
 * Bridges ExoPlayer events into Compose state by updating a loading flag and the current stream
 * info. The stream info is rebuilt from the player itself whenever it reaches the ready state or
 * its tracks change.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks

class ComposePlayerListener(
    private val player: ExoPlayer,
    private val isLoadingState: MutableState<Boolean>,
    private val streamInfoState: MutableState<StreamInfo>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Loading counts as true for every state other than ready, including idle, buffering and
        // ended.
        isLoadingState.value = (state != Player.STATE_READY)
        if (state == Player.STATE_READY) {
            streamInfoState.value = collectStreamInfo(player)
        }
    }
    
    override fun onPlayerError(error: PlaybackException) {
        // An error ends loading, and the stream info keeps its last value.
        isLoadingState.value = false
        Log.e("ExoPlayer", "Error: ${error.errorCodeName}", error)
    }
    
    override fun onTracksChanged(tracks: Tracks) {
        streamInfoState.value = collectStreamInfo(player)
    }
}
