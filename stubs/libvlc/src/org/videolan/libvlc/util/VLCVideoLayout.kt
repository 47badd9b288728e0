// Stand-in for LibVLC's VLCVideoLayout (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout
import org.videolan.libvlc.MediaPlayer

/** The view a MediaPlayer draws into: here a plain, empty FrameLayout. */
open class VLCVideoLayout : FrameLayout {
    constructor(context: Context) : super(context)

    /** Stand-in only: the player whose views are attached to this layout (MediaPlayer.attachViews), if any. */
    var mediaPlayer: MediaPlayer? = null
        internal set
}
