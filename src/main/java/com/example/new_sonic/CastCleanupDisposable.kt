/*
 * Runs the cast helper's cleanup when the Compose effect that returns this object is disposed.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import com.example.new_sonic.utils.CastHelper

class CastCleanupDisposable(
    private val castHelper: CastHelper
) : DisposableEffectResult {
    override fun dispose() {
        castHelper.cleanup()
    }
}
