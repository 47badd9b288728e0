/*
 * Stores and reads the player chosen for movies and series and the one chosen for channels, each
 * under its own key in the private "player_prefs" shared preferences. Each setter writes the enum
 * constant's name with apply(), which saves asynchronously. Each getter reads that name back and
 * turns it into a PlayerType with valueOf, giving VLC_PLAYER when no choice has been saved yet.
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences

object PlayerPreferences {
    private const val PREFS_KEY = "player_prefs"
    private const val PLAYER_TYPE_MOVIES_SERIES_KEY = "player_type_movies_series"
    private const val PLAYER_TYPE_CHANNELS_KEY = "player_type_channels"

    fun getPlayerTypeForMoviesSeries(context: Context): PlayerType {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val playerName = prefs.getString(PLAYER_TYPE_MOVIES_SERIES_KEY, PlayerType.VLC_PLAYER.name)
        // valueOf throws IllegalArgumentException if the stored string is not the exact name of a
        // constant.
        return PlayerType.valueOf(playerName ?: PlayerType.VLC_PLAYER.name)
    }

    fun setPlayerTypeForMoviesSeries(context: Context, type: PlayerType) {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        prefs.edit().putString(PLAYER_TYPE_MOVIES_SERIES_KEY, type.name).apply()
    }

    fun getPlayerTypeForChannels(context: Context): PlayerType {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val playerName = prefs.getString(PLAYER_TYPE_CHANNELS_KEY, PlayerType.VLC_PLAYER.name)
        return PlayerType.valueOf(playerName ?: PlayerType.EXO_PLAYER.name)
    }

    fun setPlayerTypeForChannels(context: Context, type: PlayerType) {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        prefs.edit().putString(PLAYER_TYPE_CHANNELS_KEY, type.name).apply()
    }
}
