/*
 * Stores whether multi-screen mode is on and how many screens to show, in one private preferences
 * file read on each call. Mode defaults to off and count to 4.
 */
package com.example.new_sonic

import android.content.Context

object MultiScreenPreferences {
    private const val PREFS_KEY = "multi_screen_prefs"
    private const val MODE_KEY = "multi_screen_mode"
    private const val COUNT_KEY = "multi_screen_count"

    fun getMultiScreenMode(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        return prefs.getBoolean(MODE_KEY, false)
    }

    fun setMultiScreenMode(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        // apply() makes the value visible at once but writes it to disk asynchronously.
        prefs.edit().putBoolean(MODE_KEY, enabled).apply()
    }

    fun getMultiScreenCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        return prefs.getInt(COUNT_KEY, 4)
    }

    fun setMultiScreenCount(context: Context, count: Int) {
        // Values outside 2..4 throw IllegalArgumentException before anything is written; the
        // getter does no such check.
        require(count in 2..4) { "Multi-screen count must be 2, 3, or 4" }
        val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        prefs.edit().putInt(COUNT_KEY, count).apply()
    }
}
