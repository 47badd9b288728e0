/*
 * When the Compose effect is disposed, releases each player object that is set: first the
 * ExoPlayer, then the VLC media player, then the LibVLC instance. Any of them that is null is
 * skipped.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class PlayerReleaseDisposable(
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val libVLC: MutableState<LibVLC?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.value?.release()
        mediaPlayer.value?.release()
        libVLC.value?.release()
    }
}
