// Stand-in for LibVLC's MediaPlayer (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * A player with no decoder: a playback clock that runs with wall-clock time times the rate while
 * playing, stops on pause and stop, and can be moved with setTime. Its events (Playing, Paused,
 * Stopped, EndReached, MediaChanged) are posted to the listener on the main thread, as LibVLC does.
 * The length is the media's duration when known, else 0. Of the media's tracks it knows only the
 * audio track of a WAV stream (as the stand-in backend serves streams), read from its header on play.
 */
open class MediaPlayer : VLCObject<MediaPlayer.Event> {
    private var currentMedia: IMedia? = null
    private var playing = false
    private var state = IMedia.State.NothingSpecial
    private var baseTime = 0L
    private var startedAtNanos = 0L
    private var playbackRate = 1f
    private var videoLayout: VLCVideoLayout? = null
    private val vout = VideoOutput()
    private var streamAudioTracks: Array<TrackDescription>? = null
    private var selectedAudioTrack = -1

    constructor(libVLC: ILibVLC) : super(libVLC)

    // Video output

    @get:JvmName("getVLCVout")
    val vlcVout: IVLCVout get() = vout

    fun attachViews(surfaceFrame: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) {
        // Only records the layout and marks the views attached; LibVLC's attachViews also creates
        // the video surfaces inside the layout.
        val previous = synchronized(this) { videoLayout.also { videoLayout = surfaceFrame } }
        if (previous != null && previous !== surfaceFrame && previous.mediaPlayer === this) previous.mediaPlayer = null
        surfaceFrame.mediaPlayer = this
        vout.attached = true
    }

    fun detachViews() {
        val previous = synchronized(this) { videoLayout.also { videoLayout = null } }
        if (previous != null && previous.mediaPlayer === this) previous.mediaPlayer = null
        vout.attached = false
    }

    /**
     * Only stored: setting it changes no drawing, where LibVLC rescales the video.
     */
    var scale: Float = 0f
        @Synchronized get
        @Synchronized set

    /** Null lets the video keep its own aspect ratio. */
    var aspectRatio: String? = null
        @Synchronized get
        @Synchronized set

    // Media

    var media: IMedia?
        @Synchronized get() = currentMedia
        set(value) = setMediaInternal(value)

    private fun setMediaInternal(value: IMedia?) {
        if (value != null) require(!value.isReleased) { "Media is released" }
        val old: IMedia?
        synchronized(this) {
            value?.retain()
            old = currentMedia
            currentMedia = value
            playing = false
            state = IMedia.State.NothingSpecial
            baseTime = 0L
            streamAudioTracks = null
        }
        old?.release()
        dispatchEventFromNative(Event.MediaChanged)
    }

    // Playback

    /** Starts or resumes the clock (from the start after the end was reached), if there is a media. */
    fun play() {
        val current: IMedia
        synchronized(this) {
            if (isReleased) return
            current = currentMedia ?: return
            if (playing) return
            if (state == IMedia.State.Ended) baseTime = 0L
            playing = true
            startedAtNanos = System.nanoTime()
            state = IMedia.State.Playing
        }
        if (audioTracks == null) readAudioTracks(current.uri).let { synchronized(this) { streamAudioTracks = it } }
        dispatchEventFromNative(Event.Playing)
    }

    /** Stops the clock where it is; a later play() goes on from there. */
    fun pause() {
        synchronized(this) {
            advanceLocked()
            if (!playing) return
            baseTime = clockLocked()
            playing = false
            state = IMedia.State.Paused
        }
        dispatchEventFromNative(Event.Paused)
    }

    /** Stops playback and brings the clock back to 0. */
    fun stop() {
        synchronized(this) {
            val wasActive = state == IMedia.State.Playing || state == IMedia.State.Paused ||
                state == IMedia.State.Opening || state == IMedia.State.Ended
            playing = false
            baseTime = 0L
            if (!wasActive) return
            state = IMedia.State.Stopped
        }
        dispatchEventFromNative(Event.Stopped)
    }

    val isPlaying: Boolean
        get() {
            advance()
            return synchronized(this) { playing }
        }

    /** Playback time in milliseconds. */
    val time: Long
        get() = advance()

    /** Moves the clock to [time], kept within 0..length when the length is known; returns the new time. */
    fun setTime(time: Long): Long {
        synchronized(this) {
            val length = lengthLocked()
            var target = time.coerceAtLeast(0L)
            if (length > 0) target = target.coerceAtMost(length)
            baseTime = target
            startedAtNanos = System.nanoTime()
            if (state == IMedia.State.Ended && (length <= 0 || target < length)) state = IMedia.State.Paused
            return target
        }
    }

    /** Length in milliseconds: the media's duration when known, else 0. */
    val length: Long
        @Synchronized get() = lengthLocked()

    var rate: Float
        @Synchronized get() = playbackRate
        set(value) {
            synchronized(this) {
                baseTime = clockLocked()
                startedAtNanos = System.nanoTime()
                playbackRate = value
            }
        }

    // Tracks: the stand-in decodes nothing; it finds a WAV stream's audio track. The audio track selection is recorded.

    fun setVideoTrackEnabled(enabled: Boolean) {}

    val audioTracks: Array<TrackDescription>?
        @Synchronized get() = streamAudioTracks

    /** One audio track if the stream at [uri] starts as a WAV file does; none if not, or if it can't be read. */
    private fun readAudioTracks(uri: Uri?): Array<TrackDescription>? = try {
        val header = java.net.URL(uri.toString()).openStream().use { it.readNBytes(12) }
        if (String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 4, Charsets.US_ASCII) == "WAVE") arrayOf(TrackDescription(1, null)) else null
    } catch (e: Exception) {
        null
    }
    val audioTrack: Int
        @Synchronized get() = selectedAudioTrack

    /**
     * Accepts any index and always returns true; LibVLC's returns whether the native player took
     * the track.
     */
    @Synchronized
    fun setAudioTrack(index: Int): Boolean {
        selectedAudioTrack = index
        return true
    }

    /**
     * Always null, where LibVLC lists the media's subtitle tracks.
     */
    val spuTracks: Array<TrackDescription>? get() = null

    /**
     * Ignores the index and returns true.
     */
    fun setSpuTrack(index: Int): Boolean = true

    // Events

    @Synchronized
    fun setEventListener(listener: EventListener?) {
        setEventListener(listener, null)
    }

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): Event? =
        when (eventType) {
            Event.MediaChanged, Event.Playing, Event.Paused, Event.Stopped,
            Event.EndReached, Event.EncounteredError -> Event(eventType)
            else -> null
        }

    override fun onReleaseNative() {
        detachViews()
        val old = synchronized(this) {
            playing = false
            state = IMedia.State.NothingSpecial
            currentMedia.also { currentMedia = null }
        }
        old?.release()
    }

    // The clock

    private fun lengthLocked(): Long = currentMedia?.duration?.takeIf { it > 0 } ?: 0L

    private fun clockLocked(): Long =
        if (playing) baseTime + ((System.nanoTime() - startedAtNanos) / 1_000_000.0 * playbackRate).toLong()
        else baseTime

    /** Ends playback when the clock has reached a known length; returns true if it just did. */
    private fun advanceLocked(): Boolean {
        val length = lengthLocked()
        if (!playing || length <= 0 || clockLocked() < length) return false
        playing = false
        baseTime = length
        state = IMedia.State.Ended
        return true
    }

    /** The clock's time, after ending playback if it reached the end (with an EndReached event). */
    private fun advance(): Long {
        val ended: Boolean
        val now: Long
        synchronized(this) {
            ended = advanceLocked()
            now = clockLocked().coerceAtLeast(0L)
        }
        // EndReached is sent only when time or isPlaying is read after the end is reached; LibVLC
        // sends it on its own when playback ends.
        if (ended) dispatchEventFromNative(Event.EndReached)
        return now
    }

    private inner class VideoOutput : IVLCVout {
        /** Set by attachViews and detachViews. */
        var attached = false
            @Synchronized get
            @Synchronized set

        override fun areViewsAttached(): Boolean = attached
    }

    /** An event of the player; `type` is one of the constants below (LibVLC's values). */
    open class Event : AbstractVLCEvent {
        internal constructor(type: Int) : super(type)

        companion object {
            const val MediaChanged = 256
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
        }
    }

    fun interface EventListener : AbstractVLCEvent.Listener<Event>

    /** A track as LibVLC lists it: its id (what setAudioTrack/setSpuTrack take) and name. */
    open class TrackDescription internal constructor(@JvmField val id: Int, @JvmField val name: String?)
}
