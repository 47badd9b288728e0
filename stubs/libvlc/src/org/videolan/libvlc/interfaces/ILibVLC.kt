// Stand-in for LibVLC's ILibVLC (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

/** A LibVLC instance, from which media and players are made. */
interface ILibVLC : IVLCObject<ILibVLC.Event> {
    /** LibVLC instances send no events of their own. */
    open class Event internal constructor(type: Int) : AbstractVLCEvent(type)
}
