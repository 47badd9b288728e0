/*
 * Wraps the Cast framework's shared context for a screen. Call initialize first: it fetches the
 * context and registers the state listener. setupCastButton does nothing until a context exists.
 * cleanup removes that same listener and drops the context, after which the button setup does
 * nothing again until initialize runs. CastOptionsProvider supplies the options the framework
 * reads when it builds the shared context.
 */
package com.example.new_sonic.utils

import android.content.Context
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast for the players: reports when a Cast device connects or disconnects and sets up the
 * Cast button. Where Google Play services are absent there is no Cast context, and casting is
 * simply unavailable.
 */
class CastHelper(private val context: Context, private val onCastStateChanged: (Boolean) -> Unit) {
    private var castContext: CastContext? = null
    /**
     * One listener instance is kept so that cleanup can remove exactly the object that initialize
     * added. Every state other than CONNECTED, including CONNECTING, is reported as false.
     */
    private val listener = CastStateListener { state -> onCastStateChanged(state == CastState.CONNECTED) }

    fun initialize() {
        // Any failure is logged and leaves castContext null, so the later calls do nothing without
        // throwing.
        castContext = try {
            CastContext.getSharedInstance(context)
        } catch (e: Exception) {
            Log.w("CastHelper", "Cast unavailable: ${e.message}")
            null
        }
        castContext?.addCastStateListener(listener)
    }

    fun setupCastButton(button: MediaRouteButton) {
        // Returns early before initialize, after cleanup, or when the context could not be
        // obtained.
        if (castContext == null) return
        try {
            CastButtonFactory.setUpMediaRouteButton(context.applicationContext, button)
        } catch (e: Exception) {
            Log.w("CastHelper", "Cast button unavailable: ${e.message}")
        }
    }

    fun cleanup() {
        castContext?.removeCastStateListener(listener)
        // Dropping the reference makes setupCastButton a no-op until initialize is called again.
        castContext = null
    }
}

// The Cast options the manifest names: the default media receiver.
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder().setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build()

    /**
     * Returning null means no session providers are registered beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
