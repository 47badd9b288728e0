/*
 * Wipes every entry in the private HomeCache preferences file, then runs the caller's update
 * callback.
 */
package com.example.new_sonic

import android.content.Context

fun clearHomeCacheAndNotify(context: Context, onSettingsUpdated: () -> Unit) {
    val sharedPref = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
    sharedPref.edit().clear().apply()
    onSettingsUpdated()
}
