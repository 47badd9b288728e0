/*
 * Persists the chosen DisplayMode by its enum name in private SharedPreferences and reads it back.
 * When nothing is stored, or the stored name matches no constant, it returns CAROUSEL.
 */
package com.example.new_sonic

import android.content.Context

object DisplayModePreferences {
    private const val PREFS_KEY = "display_mode_prefs"
    private const val DISPLAY_MODE_KEY = "display_mode"

    fun getDisplayMode(context: Context): DisplayMode {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        return try {
            // valueOf throws IllegalArgumentException for a name with no matching constant, such
            // as a stored "LIST", and the catch turns that into CAROUSEL.
            DisplayMode.valueOf(prefs.getString(DISPLAY_MODE_KEY, DisplayMode.CAROUSEL.name) ?: DisplayMode.CAROUSEL.name)
        } catch (e: IllegalArgumentException) {
            DisplayMode.CAROUSEL // Default to carousel if there's an error
        }
    }

    fun setDisplayMode(context: Context, mode: DisplayMode) {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        // apply writes in the background, so this call returns before the value reaches disk.
        prefs.edit().putString(DISPLAY_MODE_KEY, mode.name).apply()
    }
}
