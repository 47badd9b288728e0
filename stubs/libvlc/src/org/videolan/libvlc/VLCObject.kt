// Stand-in for LibVLC's VLCObject (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IVLCObject

/**
 * Base of LibVLC's objects: a reference count, and one event listener to which events are posted on
 * a handler (the main thread's unless another is given). Package-private in the AAR; Kotlin has no
 * such visibility, so it is public here, which changes no call the app makes.
 */
abstract class VLCObject<T : AbstractVLCEvent> : IVLCObject<T> {
    private var refCount = 1
    private var eventListener: AbstractVLCEvent.Listener<T>? = null
    private var eventHandler: Handler? = null

    /**
     * The ILibVLC is not kept, where LibVLC's VLCObject stores it and returns it from getLibVLC.
     */
    protected constructor(libVLC: ILibVLC)

    /** For LibVLC itself, which is its own ILibVLC. */
    protected constructor()

    override val isReleased: Boolean
        @Synchronized get() = refCount == 0

    @Synchronized
    final override fun retain(): Boolean {
        if (refCount == 0) return false
        refCount++
        return true
    }

    final override fun release() {
        synchronized(this) {
            if (refCount == 0) return
            if (--refCount > 0) return
            eventHandler?.removeCallbacksAndMessages(this)
            eventHandler = null
            eventListener = null
        }
        onReleaseNative()
    }

    @Synchronized
    protected open fun setEventListener(listener: AbstractVLCEvent.Listener<T>?, handler: Handler?) {
        eventHandler?.removeCallbacksAndMessages(this)
        eventListener = listener
        eventHandler = if (listener == null) null else handler ?: Handler(Looper.getMainLooper())
    }

    /** Builds the event of the given type, or null for a type that gives none. */
    protected abstract fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): T?

    /** Frees what the object holds, once its last reference is released. */
    protected abstract fun onReleaseNative()

    /**
     * What the native side does in the AAR: builds the event and posts it to the listener's handler.
     * Events with no listener, or still pending when the object is released, are dropped.
     */
    protected fun dispatchEventFromNative(eventType: Int, arg1: Long = 0L, arg2: Long = 0L, argf1: Float = 0f, args1: String? = null) {
        val listener: AbstractVLCEvent.Listener<T>
        val handler: Handler
        val event: T
        synchronized(this) {
            if (refCount == 0) return
            listener = eventListener ?: return
            handler = eventHandler ?: return
            event = onEventNative(eventType, arg1, arg2, argf1, args1) ?: return
        }
        handler.postAtTime({
            val deliver = synchronized(this) { refCount > 0 && eventListener === listener }
            if (deliver) listener.onEvent(event)
        }, this, SystemClock.uptimeMillis())
    }
}
