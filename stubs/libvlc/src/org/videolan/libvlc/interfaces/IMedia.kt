// Stand-in for LibVLC's IMedia (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

import android.net.Uri

/**
 * A media: a location and its options. The stand-in keeps the members the app and its tests use;
 * those that need the native parser's results (tracks, slaves, statistics, sub-items) are left out.
 */
interface IMedia : IVLCObject<IMedia.Event> {
    /** Duration in milliseconds, -1 while unknown. */
    val duration: Long
    fun parse(): Boolean
    fun addOption(option: String)
    val uri: Uri?

    open class Event : AbstractVLCEvent {
        constructor(type: Int) : super(type)
    }

    /**
     * Buffering (2) and Error (7), which LibVLC also defines, are left out here.
     */
    class State {
        companion object {
            const val NothingSpecial = 0
            const val Opening = 1
            const val Playing = 3
            const val Paused = 4
            const val Stopped = 5
            const val Ended = 6
        }
    }
}
