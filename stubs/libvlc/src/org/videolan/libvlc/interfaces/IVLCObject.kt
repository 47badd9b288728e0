// Stand-in for LibVLC's IVLCObject (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

/** A reference-counted LibVLC object. */
interface IVLCObject<T : AbstractVLCEvent> {
    fun retain(): Boolean
    fun release()
    val isReleased: Boolean
}
