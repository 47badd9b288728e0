/*
 * On disposal, clears the window's keep-screen-on flag so the display can turn off again.
 */
package com.example.new_sonic

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposableEffect(
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
