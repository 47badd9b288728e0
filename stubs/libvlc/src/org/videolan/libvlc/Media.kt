// Stand-in for LibVLC's Media (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.content.res.AssetFileDescriptor
import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import java.io.File
import java.io.FileDescriptor

/**
 * A media: its location and the options added to it. Parsing finds nothing (no native demuxer), so
 * the duration stays unknown (-1) and there are no tracks.
 */
open class Media : VLCObject<IMedia.Event>, IMedia {
    private val location: Uri?
    private val addedOptions = ArrayList<String>()
    private var parsed = false
    private var mediaState = IMedia.State.NothingSpecial

    /** A local file path. */
    constructor(libVLC: ILibVLC, path: String) : super(libVLC) {
        location = Uri.fromFile(File(path))
    }

    constructor(libVLC: ILibVLC, uri: Uri) : super(libVLC) {
        location = uri
    }

    /** An open file: it has no location. */
    constructor(libVLC: ILibVLC, fd: FileDescriptor) : super(libVLC) {
        location = null
    }

    /** An asset: it has no location. */
    constructor(libVLC: ILibVLC, assetFileDescriptor: AssetFileDescriptor) : super(libVLC) {
        location = null
    }

    override fun setEventListener(listener: IMedia.EventListener?) {
        setEventListener(listener, null)
    }

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): IMedia.Event? =
        IMedia.Event(eventType, arg1)

    override fun onReleaseNative() {}

    override val uri: Uri?
        @Synchronized get() = location

    override val duration: Long get() = -1L

    override val state: Int
        @Synchronized get() = mediaState

    /** Set by the MediaPlayer playing this media, as the native player does. */
    internal fun changeState(newState: Int) {
        synchronized(this) {
            if (mediaState == newState) return
            mediaState = newState
        }
        dispatchEventFromNative(IMedia.Event.StateChanged, newState.toLong())
    }

    override fun parse(flags: Int): Boolean {
        synchronized(this) {
            if (isReleased) return false
            parsed = true
        }
        dispatchEventFromNative(IMedia.Event.ParsedChanged, IMedia.ParsedStatus.Done.toLong())
        return true
    }

    override fun parse(): Boolean = parse(IMedia.Parse.FetchLocal)

    override fun parseAsync(flags: Int, timeout: Int): Boolean = parse(flags)

    override fun parseAsync(flags: Int): Boolean = parseAsync(flags, -1)

    override fun parseAsync(): Boolean = parseAsync(IMedia.Parse.FetchLocal)

    override val isParsed: Boolean
        @Synchronized get() = parsed

    override val type: Int
        get() = when {
            location == null -> IMedia.Type.Unknown
            location.scheme == null || location.scheme == "file" -> IMedia.Type.File
            else -> IMedia.Type.Stream
        }

    override val trackCount: Int get() = 0

    override fun getMeta(id: Int): String? = getMeta(id, false)

    override fun getMeta(id: Int, force: Boolean): String? = when (id) {
        IMedia.Meta.Title -> location?.lastPathSegment
        IMedia.Meta.URL -> location?.toString()
        else -> null
    }

    override fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    override fun setDefaultMediaPlayerOptions() {}

    @Synchronized
    override fun addOption(option: String) {
        addedOptions.add(option)
    }

    /** Stand-in only: the options added with addOption, in order. */
    val options: List<String>
        @Synchronized get() = addedOptions.toList()
}
