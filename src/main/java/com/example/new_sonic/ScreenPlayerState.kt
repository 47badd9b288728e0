/*
 * Immutable snapshot of one screen's playback: the channel, the ExoPlayer or LibVLC objects with
 * their views, a loading flag and stream info. Every field defaults to null or false.
 */
package com.example.new_sonic

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

data class ScreenPlayerState(
    val channel: ChannelItem? = null,
    val exoPlayer: ExoPlayer? = null,
    val vlcPlayer: MediaPlayer? = null,
    val libVLC: LibVLC? = null,
    val playerView: PlayerView? = null,
    val vlcVideoLayout: VLCVideoLayout? = null,
    val isLoading: Boolean = false,
    val streamInfo: StreamInfo? = null
)
