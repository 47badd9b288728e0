/*
 * Undoes player-screen side effects on disposal by clearing the keep-screen-on window flag and
 * writing multi-screen mode off to the stored preferences.
 */
package com.example.new_sonic

import android.content.Context
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ComposePlayerDisposable(
    private val window: Window,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MultiScreenPreferences.setMultiScreenMode(context, false)
    }
}
