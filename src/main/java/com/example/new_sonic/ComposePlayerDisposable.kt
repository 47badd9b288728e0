package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult

class ComposePlayerDisposable(
    private val window: android.view.Window,
    private val context: android.content.Context
) : DisposableEffectResult {
    /**
     * Undoes keep-screen-on and turns multi-screen mode off when the effect leaves composition.
     */
    override fun dispose() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MultiScreenPreferences.setMultiScreenMode(context, false)
    }
}
