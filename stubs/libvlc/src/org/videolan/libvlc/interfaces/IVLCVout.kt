// Stand-in for LibVLC's IVLCVout (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

/** The video output of a player: the views or surfaces it draws into, and whether they are attached. */
interface IVLCVout {
    fun setVideoView(videoSurfaceView: SurfaceView?)
    fun setVideoView(videoTextureView: TextureView?)
    fun setVideoSurface(videoSurface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setVideoSurface(videoSurfaceTexture: SurfaceTexture?)
    fun setSubtitlesView(subtitlesSurfaceView: SurfaceView?)
    fun setSubtitlesView(subtitlesTextureView: TextureView?)
    fun setSubtitlesSurface(subtitlesSurface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setSubtitlesSurface(subtitlesSurfaceTexture: SurfaceTexture?)
    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener?)
    fun attachViews()
    fun detachViews()
    fun areViewsAttached(): Boolean
    fun addCallback(callback: Callback?)
    fun removeCallback(callback: Callback?)
    fun sendMouseEvent(action: Int, button: Int, x: Int, y: Int)
    fun setWindowSize(width: Int, height: Int)

    fun interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vlcVout: IVLCVout, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }

    interface Callback {
        fun onSurfacesCreated(vlcVout: IVLCVout)
        fun onSurfacesDestroyed(vlcVout: IVLCVout)
    }
}
