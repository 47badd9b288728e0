/*
 * Calls the cast helper's cleanup when the Compose effect that returned this result is disposed.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult

import com.example.new_sonic.utils.CastHelper

class CastHelperDisposableEffect(
    private val castHelper: CastHelper,
) : DisposableEffectResult {
    override fun dispose() {
        castHelper.cleanup()
    }
}
