/*
 * Listens to an ExoPlayer for errors and track changes; errors are only logged. On each track
 * change it rebuilds the audio and subtitle lists from scratch, with one TrackInfo per format in
 * each supported group. It then publishes the lists through the two Compose states so composables
 * reading them see the new choices.
 */
package com.example.new_sonic

import android.util.Log

import androidx.compose.runtime.MutableState

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks

class EpisodesPlayerListener(
    private val audioTracks: MutableState<List<TrackInfo>>,
    private val subtitleTracks: MutableState<List<TrackInfo>>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.e("ExoPlayer", "Error: ${error.errorCodeName}", error)
    }

    override fun onTracksChanged(tracks: Tracks) {
        val audioInfos = mutableListOf<TrackInfo>()
        val subtitleInfos = mutableListOf<TrackInfo>()
        // Per-type counters: groups ordered as audio, text, audio give audio group indices 0 and 1
        // and subtitle group index 0, not their positions in tracks.groups.
        var audioGroupIndex = 0
        var subGroupIndex = 0

        tracks.groups.forEach { trackGroup ->
            if (trackGroup.isSupported) {
                val group = trackGroup.mediaTrackGroup

                for (i in 0 until group.length) {
                    val format = group.getFormat(i)

                    when (trackGroup.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            audioInfos.add(
                                TrackInfo(
                                    audioGroupIndex,
                                    i,
                                    format.label ?: format.language ?: "Audio ${audioInfos.size + 1}",
                                ),
                            )
                        }

                        C.TRACK_TYPE_TEXT -> {
                            subtitleInfos.add(
                                TrackInfo(
                                    subGroupIndex,
                                    i,
                                    format.label ?: format.language ?: "Subtitle ${subtitleInfos.size + 1}",
                                ),
                            )
                        }
                    }
                }

                // Group indices count only supported groups of each type
                when (trackGroup.type) {
                    C.TRACK_TYPE_AUDIO -> audioGroupIndex++
                    C.TRACK_TYPE_TEXT -> subGroupIndex++
                }
            }
        }

        // Both lists are replaced together, even when empty, so tracks from earlier media do not
        // remain.
        audioTracks.value = audioInfos
        subtitleTracks.value = subtitleInfos
    }
}
