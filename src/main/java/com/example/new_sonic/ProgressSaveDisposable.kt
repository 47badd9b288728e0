/*
 * When the Compose effect is disposed, saves the player's current position under progressKey, then
 * releases the player.
 */
package com.example.new_sonic

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer

class ProgressSaveDisposable(
    private val sharedPrefs: SharedPreferences,
    private val progressKey: String,
    private val exoPlayer: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        sharedPrefs.edit()
            .putInt(progressKey, exoPlayer.value?.currentPosition?.toInt() ?: 0)
            .apply()
        // Saving comes first so the position is read from a player that has not yet been released.
        exoPlayer.value?.release()
    }
}
