/*
 * Releases the player screen's players and LibVLC instances on disposal, and the multi-screen flag
 * at that moment decides which set is freed.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.exoplayer2.ExoPlayer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class ScreenPlayersDisposable(
    private val screenPlayers: SnapshotStateList<ScreenPlayerState>,
    private val multiScreenModeState: MutableState<Boolean>,
    private val exoPlayerState: MutableState<ExoPlayer?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val libVLCState: MutableState<LibVLC?>
) : DisposableEffectResult {
    override fun dispose() {
        // Only one branch runs. In multi-screen mode the per-screen players are released and the
        // single-player states are left alone, and otherwise only the single-player states are
        // released.
        if (multiScreenModeState.value) {
            screenPlayers.forEach { screen ->
                screen.exoPlayer?.release()
                // Each VLC player is released before its LibVLC instance.
                screen.vlcPlayer?.release()
                screen.libVLC?.release()
            }
        } else {
            exoPlayerState.value?.release()
            mediaPlayerState.value?.release()
            libVLCState.value?.release()
        }
    }
}
