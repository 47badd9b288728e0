package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.exoplayer2.ExoPlayer

class ScreenPlayersDisposable(
    private val screenPlayers: androidx.compose.runtime.snapshots.SnapshotStateList<ScreenPlayerState>,
    private val multiScreenModeState: androidx.compose.runtime.MutableState<Boolean>,
    private val exoPlayerState: androidx.compose.runtime.MutableState<ExoPlayer?>,
    private val mediaPlayerState: androidx.compose.runtime.MutableState<org.videolan.libvlc.MediaPlayer?>,
    private val libVLCState: androidx.compose.runtime.MutableState<org.videolan.libvlc.LibVLC?>
) : DisposableEffectResult {
    override fun dispose() {
        // Only one set is released: the per-screen players in multi-screen mode, otherwise the
        // single shared players.
        if (multiScreenModeState.value) {
            screenPlayers.forEach { screen ->
                screen.exoPlayer?.release()
                // In both branches the VLC player is released before its LibVLC.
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
