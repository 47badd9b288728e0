/*
 * When the owning Compose effect leaves composition, dispose passes control to the cast helper's
 * cleanup.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import com.example.new_sonic.utils.CastHelper

class CastHelperDisposable(
    private val castHelper: CastHelper
) : DisposableEffectResult {
    override fun dispose() {
        castHelper.cleanup()
    }
}
