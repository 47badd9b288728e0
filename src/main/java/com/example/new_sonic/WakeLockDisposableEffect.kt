/*
 * On disposal, releases the shared wake lock only if it exists and is still held; a null or
 * already-released lock is left alone.
 */
package com.example.new_sonic

import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WakeLockDisposableEffect(
    private val wakeLock: MutableState<PowerManager.WakeLock?>
) : DisposableEffectResult {
    override fun dispose() {
        wakeLock.value?.let {
            if (it.isHeld) {
                it.release()
            }
        }
    }
}
