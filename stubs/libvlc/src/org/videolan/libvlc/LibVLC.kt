// Stand-in for LibVLC's LibVLC (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.content.Context
import org.videolan.libvlc.interfaces.ILibVLC

/** A LibVLC instance: here it only holds its context and the options it was made with. */
open class LibVLC : VLCObject<ILibVLC.Event>, ILibVLC {
    final override val appContext: Context

    /** Stand-in only: the options given to the constructor, in order. */
    val options: List<String>

    /** Stand-in only: the user agent given by setUserAgent, as (name, http). */
    var userAgent: Pair<String?, String?>? = null
        private set

    constructor(context: Context, options: List<String>?) : super() {
        appContext = context.applicationContext ?: context
        this.options = options?.toList() ?: emptyList()
    }

    constructor(context: Context) : this(context, null)

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): ILibVLC.Event? = null

    override fun onReleaseNative() {}

    fun setUserAgent(name: String?, http: String?) {
        userAgent = name to http
    }

    companion object {
        @JvmStatic fun version(): String = "3.6.0 (stand-in)"
        @JvmStatic fun majorVersion(): Int = 3
        @JvmStatic fun compiler(): String = "none (stand-in)"
        @JvmStatic fun changeset(): String = "stand-in"

        /** Nothing to load: the stand-in has no native code. */
        @JvmStatic @Synchronized fun loadLibraries() {}
    }
}
