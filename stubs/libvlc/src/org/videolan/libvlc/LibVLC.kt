// Stand-in for LibVLC's LibVLC (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.content.Context
import org.videolan.libvlc.interfaces.ILibVLC

/** A LibVLC instance: here it holds nothing, neither its context nor the options it was made with. */
open class LibVLC : VLCObject<ILibVLC.Event>, ILibVLC {
    /**
     * LibVLC's constructor starts its native engine with these options; this one ignores both
     * arguments.
     */
    constructor(context: Context, options: List<String>?) : super()

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): ILibVLC.Event? = null

    override fun onReleaseNative() {}
}
