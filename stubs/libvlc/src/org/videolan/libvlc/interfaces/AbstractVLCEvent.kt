// Stand-in for LibVLC's AbstractVLCEvent (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

/** An event of a LibVLC object: its type, as the native side fills it. */
abstract class AbstractVLCEvent(@JvmField val type: Int) {
    /** Receives the events of one LibVLC object, on the handler it was registered with (the main thread by default). */
    fun interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}
