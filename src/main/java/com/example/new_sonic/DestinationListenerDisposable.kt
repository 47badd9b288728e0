/*
 * Removes a destination-change listener from the controller when the Compose disposable effect
 * that returned this object is disposed.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class DestinationListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    /**
     * Removal uses the stored listener, so it must be the same instance that was registered.
     */
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}
