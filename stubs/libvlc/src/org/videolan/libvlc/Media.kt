// Stand-in for LibVLC's Media (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia

/**
 * A media: its location (the options added to it are ignored). Parsing finds nothing (no native
 * demuxer), so the duration stays unknown (-1).
 */
open class Media : VLCObject<IMedia.Event>, IMedia {
    private val location: Uri?

    constructor(libVLC: ILibVLC, uri: Uri) : super(libVLC) {
        location = uri
    }

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): IMedia.Event? =
        IMedia.Event(eventType)

    override fun onReleaseNative() {}

    override val uri: Uri?
        @Synchronized get() = location

    override val duration: Long get() = -1L

    /**
     * Returns true whenever the media is not released, without parsing; LibVLC's parse reports
     * whether native parsing succeeded.
     */
    override fun parse(): Boolean = !isReleased

    override fun addOption(option: String) {}
}
