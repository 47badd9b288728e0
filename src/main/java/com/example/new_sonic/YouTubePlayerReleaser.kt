/*
 * Releases the wrapped YouTube player view when the observed lifecycle reaches onDestroy. It acts
 * only once it is registered as an observer on that lifecycle.
 */
package com.example.new_sonic

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YouTubePlayerReleaser(private val playerView: YouTubePlayerView) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        playerView.release()
    }
}
