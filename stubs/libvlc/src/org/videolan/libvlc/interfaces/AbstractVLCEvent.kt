// Stand-in for LibVLC's AbstractVLCEvent (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

/** An event of a LibVLC object: its type and up to four arguments, as the native side fills them. */
abstract class AbstractVLCEvent private constructor(
    @JvmField val type: Int,
    @JvmField protected val arg1: Long,
    @JvmField protected val arg2: Long,
    @JvmField protected val argf1: Float,
    @JvmField protected val args1: String?,
) {
    constructor(type: Int) : this(type, 0L, 0L, 0f, null)
    constructor(type: Int, arg1: Long) : this(type, arg1, 0L, 0f, null)
    constructor(type: Int, arg1: Long, arg2: Long) : this(type, arg1, arg2, 0f, null)
    constructor(type: Int, argf: Float) : this(type, 0L, 0L, argf, null)
    constructor(type: Int, arg1: Long, args1: String?) : this(type, arg1, 0L, 0f, args1)

    open fun release() {}

    /** Receives the events of one LibVLC object, on the handler it was registered with (the main thread by default). */
    fun interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}
