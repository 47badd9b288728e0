// Stand-in for LibVLC's DisplayManager (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.util

/** Only the type is needed: the app passes null for it to MediaPlayer.attachViews, so it has no members. */
open class DisplayManager internal constructor()
