// Stand-in for LibVLC's VLCVideoLayout (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import org.videolan.libvlc.MediaPlayer

/** The view a MediaPlayer draws into: here a plain, empty FrameLayout. */
open class VLCVideoLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /** Stand-in only: the player whose views are attached to this layout (MediaPlayer.attachViews), if any. */
    var mediaPlayer: MediaPlayer? = null
        internal set

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }
}
