// Stand-in for LibVLC's IMedia (its native engine cannot load under Robolectric): used by tests and the start command in place of the AAR's class; same names and signatures, a plain playback clock and no video.
package org.videolan.libvlc.interfaces

import android.net.Uri

/**
 * A media: a location and its options. The stand-in keeps the members the app and its tests use;
 * those that need the native parser's results (tracks, slaves, statistics, sub-items) are left out.
 */
interface IMedia : IVLCObject<IMedia.Event> {
    /** Duration in milliseconds, -1 while unknown. */
    val duration: Long
    val state: Int
    fun parse(flags: Int): Boolean
    fun parse(): Boolean
    fun parseAsync(flags: Int, timeout: Int): Boolean
    fun parseAsync(flags: Int): Boolean
    fun parseAsync(): Boolean
    val type: Int
    val trackCount: Int
    fun getMeta(id: Int): String?
    fun getMeta(id: Int, force: Boolean): String?
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean)
    fun setEventListener(listener: EventListener?)
    fun addOption(option: String)
    val uri: Uri?
    val isParsed: Boolean
    fun setDefaultMediaPlayerOptions()

    open class Event : AbstractVLCEvent {
        constructor(type: Int) : super(type)
        constructor(type: Int, arg1: Long) : super(type, arg1)

        val metaId: Int get() = arg1.toInt()
        val parsedStatus: Int get() = arg1.toInt()

        companion object {
            const val MetaChanged = 0
            const val SubItemAdded = 1
            const val DurationChanged = 2
            const val ParsedChanged = 3
            const val StateChanged = 5
            const val SubItemTreeAdded = 6
        }
    }

    fun interface EventListener : AbstractVLCEvent.Listener<Event>

    class State {
        companion object {
            const val NothingSpecial = 0
            const val Opening = 1
            const val Playing = 3
            const val Paused = 4
            const val Stopped = 5
            const val Ended = 6
            const val Error = 7
            const val MAX = 8
        }
    }

    class Type {
        companion object {
            const val Unknown = 0
            const val File = 1
            const val Directory = 2
            const val Disc = 3
            const val Stream = 4
            const val Playlist = 5
        }
    }

    class Parse {
        companion object {
            const val ParseLocal = 0
            const val ParseNetwork = 1
            const val FetchLocal = 2
            const val FetchNetwork = 4
            const val DoInteract = 8
        }
    }

    class ParsedStatus {
        companion object {
            const val Skipped = 1
            const val Failed = 2
            const val Timeout = 3
            const val Done = 4
        }
    }

    class Meta {
        companion object {
            const val Title = 0
            const val Artist = 1
            const val Genre = 2
            const val Copyright = 3
            const val Album = 4
            const val TrackNumber = 5
            const val Description = 6
            const val Rating = 7
            const val Date = 8
            const val Setting = 9
            const val URL = 10
            const val Language = 11
            const val NowPlaying = 12
            const val Publisher = 13
            const val EncodedBy = 14
            const val ArtworkURL = 15
            const val TrackID = 16
            const val TrackTotal = 17
            const val Director = 18
            const val Season = 19
            const val Episode = 20
            const val ShowName = 21
            const val Actors = 22
            const val AlbumArtist = 23
            const val DiscNumber = 24
            const val MAX = 25
        }
    }
}
