// Stand-in for LibVLC's IVLCVout (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

/** The video output of a player: here only whether its views are attached. */
interface IVLCVout {
    fun areViewsAttached(): Boolean
}
