/*
 * Runs when the episodes player leaves composition. It stores the watch position of the selected
 * episode, then releases both players and cancels hideUiJob. The save is keyed by series id plus
 * the positions of the season and episode in the current lists, found by matching season name and
 * episode title. If nothing is selected or either lookup fails, it only logs an error.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.google.android.exoplayer2.ExoPlayer

import kotlinx.coroutines.Job

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class EpisodesSaveAndReleaseEffect(
    private val scope: DisposableEffectScope,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val selectedSeason: MutableState<SeasonItem?>,
    private val seriesId: Int,
    private val context: Context,
    private val seasons: MutableState<List<SeasonItem>>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val hideUiJob: MutableState<Job?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val libVLC: MutableState<LibVLC?>,
) : DisposableEffectResult {
    override fun dispose() {
        val currentEpisode = selectedEpisode.value
        val currentSeason = selectedSeason.value

        // Save the playback progress before the players are released
        if (currentSeason != null && currentEpisode != null) {
            // Matching by seasonName means duplicate season names resolve to the first match.
            val seasonIndex =
                seasons.value.indexOfFirst {
                    it.seasonName == currentSeason.seasonName
                }
            val episodeIndex =
                currentSeason.episodes.indexOfFirst {
                    // Episodes sharing a title likewise resolve to the first one within the
                    // season.
                    it.title == currentEpisode.title
                }

            if (seasonIndex != -1 && episodeIndex != -1) {
                // The ExoPlayer position is used when that player exists, otherwise the VLC time,
                // otherwise 0. Both are milliseconds as Long, narrowed to Int.
                val playbackPosition = exoPlayer.value?.currentPosition?.toInt() ?: mediaPlayer.value?.time?.toInt() ?: 0

                Log.d("PROGRESS_SAVE", "==== Saving Progress ====")
                Log.d("PROGRESS_SAVE", "Series ID: $seriesId")
                Log.d("PROGRESS_SAVE", "Current Season Index: $seasonIndex")
                Log.d("PROGRESS_SAVE", "Current Episode Index: $episodeIndex")
                Log.d("PROGRESS_SAVE", "Current Episode Title: ${currentEpisode.title}")
                Log.d("PROGRESS_SAVE", "Current Season Name: ${currentSeason.seasonName}")
                Log.d("PROGRESS_SAVE", "Playback Position: $playbackPosition ms")
                Log.d("PROGRESS_SAVE", "=========================")

                saveProgressByIndices(
                    context,
                    seriesId,
                    seasonIndex,
                    episodeIndex,
                    playbackPosition,
                )
            } else {
                Log.e(
                    "PROGRESS_SAVE",
                    "Failed to find indices - season: $seasonIndex, episode: $episodeIndex",
                )
            }
        } else {
            Log.e("PROGRESS_SAVE", "Selected season or episode is null")
        }

        // Release runs even when saving was skipped, and the null-safe calls skip any player that
        // was never created.
        exoPlayer.value?.release()
        hideUiJob.value?.cancel()
        mediaPlayer.value?.release()
        libVLC.value?.release()
    }
}
