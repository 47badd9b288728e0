/*
 * Rebuilds the audio and subtitle track lists whenever ExoPlayer reports a change in tracks, and
 * logs playback errors. Each track of a supported group becomes a TrackInfo holding its group's
 * counter value and its index within that group. Both lists are built locally and assigned to the
 * shared states only at the end, so observers always get whole new lists. Groups of other types
 * are walked but add nothing.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks

class PlayerTracksListener(
    private val audioTracks: MutableState<List<TrackInfo>>,
    private val subtitleTracks: MutableState<List<TrackInfo>>
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        val newAudioTracks = mutableListOf<TrackInfo>()
        val newSubtitleTracks = mutableListOf<TrackInfo>()
        // Group indices count only the supported groups of each type
        var audioGroupCount = 0
        var subtitleGroupCount = 0

        tracks.groups.forEach { group ->
            if (group.isSupported) {
                val mediaTrackGroup = group.mediaTrackGroup
                for (trackIndex in 0 until mediaTrackGroup.length) {
                    val format = mediaTrackGroup.getFormat(trackIndex)
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            // The label falls back from the format's label to its language, then
                            // to a number that counts from 1 over all audio tracks so far. For
                            // example, the third unnamed audio track becomes "Audio 3".
                            val label = format.label ?: format.language ?: "Audio ${newAudioTracks.size + 1}"
                            newAudioTracks += TrackInfo(audioGroupCount, trackIndex, label)
                        }
                        C.TRACK_TYPE_TEXT -> {
                            val label = format.label ?: format.language ?: "Subtitle ${newSubtitleTracks.size + 1}"
                            newSubtitleTracks += TrackInfo(subtitleGroupCount, trackIndex, label)
                        }
                    }
                }
                // The counter goes up only after the group's tracks are added, so every track in
                // one group shares a group index. The first supported audio group gets 0.
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> audioGroupCount++
                    C.TRACK_TYPE_TEXT -> subtitleGroupCount++
                }
            }
        }
        audioTracks.value = newAudioTracks
        subtitleTracks.value = newSubtitleTracks
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors are only logged under their code name; the track lists are left as they were.
        Log.e("ExoPlayer", "Error: ${error.errorCodeName}", error)
    }
}
