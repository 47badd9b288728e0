// Stand-in for LibVLC's MediaPlayer (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc

import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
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
    private var selectedVideoTrack = -1
    private var selectedAudioTrack = -1
    private var selectedSpuTrack = -1
    private var videoEnabled = true
    private var audioDelayUs = 0L
    private var spuDelayUs = 0L
    private var audioVolume = 100

    constructor(libVLC: ILibVLC) : super(libVLC)

    constructor(media: IMedia) : super(media) {
        this.media = media
    }

    // Video output

    @get:JvmName("getVLCVout")
    val vlcVout: IVLCVout get() = vout

    fun attachViews(surfaceFrame: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) {
        val previous = synchronized(this) { videoLayout.also { videoLayout = surfaceFrame } }
        if (previous != null && previous !== surfaceFrame && previous.mediaPlayer === this) previous.mediaPlayer = null
        surfaceFrame.mediaPlayer = this
        vout.attachViews()
    }

    fun detachViews() {
        val previous = synchronized(this) { videoLayout.also { videoLayout = null } }
        if (previous != null && previous.mediaPlayer === this) previous.mediaPlayer = null
        vout.detachViews()
    }

    fun updateVideoSurfaces() {}

    /** Stand-in only: the layout given to attachViews, until detachViews. */
    val attachedLayout: VLCVideoLayout?
        @Synchronized get() = videoLayout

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
        if (value != null) {
            require(!value.isReleased) { "Media is released" }
            value.setDefaultMediaPlayerOptions()
        }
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

    @Synchronized
    fun hasMedia(): Boolean = currentMedia != null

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
        (current as? Media)?.changeState(IMedia.State.Playing)
        dispatchEventFromNative(Event.Playing)
    }

    fun play(uri: Uri) {
        val created = Media(libVLC, uri)
        this.media = created
        created.release()
        play()
    }

    fun play(path: String) {
        val created = Media(libVLC, path)
        this.media = created
        created.release()
        play()
    }

    fun play(media: IMedia) {
        this.media = media
        play()
    }

    /** Stops the clock where it is; a later play() goes on from there. */
    fun pause() {
        val current: IMedia?
        synchronized(this) {
            advanceLocked()
            if (!playing) return
            baseTime = clockLocked()
            playing = false
            state = IMedia.State.Paused
            current = currentMedia
        }
        (current as? Media)?.changeState(IMedia.State.Paused)
        dispatchEventFromNative(Event.Paused)
    }

    /** Stops playback and brings the clock back to 0. */
    fun stop() {
        val current: IMedia?
        synchronized(this) {
            val wasActive = state == IMedia.State.Playing || state == IMedia.State.Paused ||
                state == IMedia.State.Opening || state == IMedia.State.Ended
            playing = false
            baseTime = 0L
            if (!wasActive) return
            state = IMedia.State.Stopped
            current = currentMedia
        }
        (current as? Media)?.changeState(IMedia.State.Stopped)
        dispatchEventFromNative(Event.Stopped)
    }

    val isPlaying: Boolean
        get() {
            advance()
            return synchronized(this) { playing }
        }

    val isSeekable: Boolean
        get() = hasMedia()

    /** One of IMedia.State's values. */
    val playerState: Int
        get() {
            advance()
            return synchronized(this) { state }
        }

    /** Playback time in milliseconds. */
    val time: Long
        get() = advance()

    fun setTime(time: Long): Long = setTime(time, false)

    /** Moves the clock to [time], kept within 0..length when the length is known; returns the new time. */
    fun setTime(time: Long, fast: Boolean): Long {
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

    /** Position as a fraction of the length, 0 while the length is unknown. */
    var position: Float
        get() {
            val now = advance()
            val length = length
            return if (length > 0) now.toFloat() / length else 0f
        }
        set(value) = setPosition(value, false)

    fun setPosition(pos: Float, fast: Boolean) {
        val length = length
        if (length > 0) setTime((pos.coerceIn(0f, 1f) * length).toLong(), fast)
    }

    var rate: Float
        @Synchronized get() = playbackRate
        set(value) {
            synchronized(this) {
                baseTime = clockLocked()
                startedAtNanos = System.nanoTime()
                playbackRate = value
            }
        }

    val volume: Int
        @Synchronized get() = audioVolume

    @Synchronized
    fun setVolume(volume: Int): Int {
        audioVolume = volume.coerceIn(0, 200)
        return 0
    }

    // Tracks: the stand-in decodes nothing; it finds a WAV stream's audio track. Selections are recorded.

    val videoTracksCount: Int get() = 0
    val videoTracks: Array<TrackDescription>? get() = null
    val videoTrack: Int
        @Synchronized get() = selectedVideoTrack

    @Synchronized
    fun setVideoTrack(index: Int): Boolean {
        selectedVideoTrack = index
        return true
    }

    @Synchronized
    fun setVideoTrackEnabled(enabled: Boolean) {
        videoEnabled = enabled
    }

    /** Stand-in only: what setVideoTrackEnabled was given last (true at first). */
    val isVideoTrackEnabled: Boolean
        @Synchronized get() = videoEnabled

    val audioTracksCount: Int get() = 0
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

    @Synchronized
    fun setAudioTrack(index: Int): Boolean {
        selectedAudioTrack = index
        return true
    }

    val audioDelay: Long
        @Synchronized get() = audioDelayUs

    @Synchronized
    fun setAudioDelay(delay: Long): Boolean {
        audioDelayUs = delay
        return true
    }

    val spuTracksCount: Int get() = 0
    val spuTracks: Array<TrackDescription>? get() = null
    val spuTrack: Int
        @Synchronized get() = selectedSpuTrack

    @Synchronized
    fun setSpuTrack(index: Int): Boolean {
        selectedSpuTrack = index
        return true
    }

    val spuDelay: Long
        @Synchronized get() = spuDelayUs

    @Synchronized
    fun setSpuDelay(delay: Long): Boolean {
        spuDelayUs = delay
        return true
    }

    // Events

    @Synchronized
    fun setEventListener(listener: EventListener?) {
        setEventListener(listener, null)
    }

    override fun onEventNative(eventType: Int, arg1: Long, arg2: Long, argf1: Float, args1: String?): Event? =
        when (eventType) {
            Event.MediaChanged, Event.Opening, Event.Playing, Event.Paused, Event.Stopped,
            Event.EndReached, Event.EncounteredError -> Event(eventType)
            Event.TimeChanged, Event.LengthChanged, Event.SeekableChanged, Event.PausableChanged,
            Event.Vout -> Event(eventType, arg1)
            Event.PositionChanged, Event.Buffering -> Event(eventType, argf1)
            Event.ESAdded, Event.ESDeleted, Event.ESSelected -> Event(eventType, arg1, arg2)
            Event.RecordChanged -> Event(eventType, arg1, args1)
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
        val current: IMedia?
        synchronized(this) {
            ended = advanceLocked()
            now = clockLocked().coerceAtLeast(0L)
            current = currentMedia
        }
        if (ended) {
            (current as? Media)?.changeState(IMedia.State.Ended)
            dispatchEventFromNative(Event.EndReached)
        }
        return now
    }

    private inner class VideoOutput : IVLCVout {
        private var attached = false
        private val callbacks = ArrayList<IVLCVout.Callback>()

        override fun setVideoView(videoSurfaceView: SurfaceView?) {}
        override fun setVideoView(videoTextureView: TextureView?) {}
        override fun setVideoSurface(videoSurface: Surface?, surfaceHolder: SurfaceHolder?) {}
        override fun setVideoSurface(videoSurfaceTexture: SurfaceTexture?) {}
        override fun setSubtitlesView(subtitlesSurfaceView: SurfaceView?) {}
        override fun setSubtitlesView(subtitlesTextureView: TextureView?) {}
        override fun setSubtitlesSurface(subtitlesSurface: Surface?, surfaceHolder: SurfaceHolder?) {}
        override fun setSubtitlesSurface(subtitlesSurfaceTexture: SurfaceTexture?) {}

        override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener?) = attachViews()

        override fun attachViews() {
            val toCall = synchronized(this) {
                if (attached) return
                attached = true
                callbacks.toList()
            }
            toCall.forEach { it.onSurfacesCreated(this) }
        }

        override fun detachViews() {
            val toCall = synchronized(this) {
                if (!attached) return
                attached = false
                callbacks.toList()
            }
            toCall.forEach { it.onSurfacesDestroyed(this) }
        }

        @Synchronized
        override fun areViewsAttached(): Boolean = attached

        @Synchronized
        override fun addCallback(callback: IVLCVout.Callback?) {
            if (callback != null && callback !in callbacks) callbacks.add(callback)
        }

        @Synchronized
        override fun removeCallback(callback: IVLCVout.Callback?) {
            callbacks.remove(callback)
        }

        override fun sendMouseEvent(action: Int, button: Int, x: Int, y: Int) {}
        override fun setWindowSize(width: Int, height: Int) {}
    }

    /** An event of the player; `type` is one of the constants below (LibVLC's values). */
    open class Event : AbstractVLCEvent {
        internal constructor(type: Int) : super(type)
        internal constructor(type: Int, arg1: Long) : super(type, arg1)
        internal constructor(type: Int, arg1: Long, arg2: Long) : super(type, arg1, arg2)
        internal constructor(type: Int, argf: Float) : super(type, argf)
        internal constructor(type: Int, arg1: Long, args1: String?) : super(type, arg1, args1)

        val timeChanged: Long get() = arg1
        val lengthChanged: Long get() = arg1
        val positionChanged: Float get() = argf1
        val voutCount: Int get() = arg1.toInt()
        val esChangedType: Int get() = arg1.toInt()
        val esChangedID: Int get() = arg2.toInt()
        val pausable: Boolean get() = arg1 != 0L
        val seekable: Boolean get() = arg1 != 0L
        val buffering: Float get() = argf1
        val recording: Boolean get() = arg1 != 0L
        val recordPath: String? get() = args1

        companion object {
            const val MediaChanged = 256
            const val Opening = 258
            const val Buffering = 259
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
            const val PositionChanged = 268
            const val SeekableChanged = 269
            const val PausableChanged = 270
            const val LengthChanged = 273
            const val Vout = 274
            const val ESAdded = 276
            const val ESDeleted = 277
            const val ESSelected = 278
            const val RecordChanged = 286
        }
    }

    fun interface EventListener : AbstractVLCEvent.Listener<Event>

    /** A track as LibVLC lists it: its id (what setAudioTrack/setSpuTrack take) and name. */
    open class TrackDescription internal constructor(@JvmField val id: Int, @JvmField val name: String?)
}
