package com.example.new_sonic

import android.content.Context

// Accepts the PIN stored in preferences.
private fun verifyAdultPin(context: Context, enteredPin: String): Boolean {
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val stored = prefs.getString("mature_content_pin", null)
    // With no PIN saved, every entered PIN is rejected.
    return stored != null && stored == enteredPin
}
