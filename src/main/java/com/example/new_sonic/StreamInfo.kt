/*
 * Holds readable descriptions of a media stream's video and audio properties as plain strings. The
 * companion object keeps a lookup table from codec identifier strings to display names, and a set
 * of formatters that turn raw numeric readings (bitrate, sample rate, channel count, frame rate)
 * into labelled strings with units. Each formatter returns "Unknown" for its own sentinel: -1 for
 * sample rate and channels, zero or below for bitrate and frame rate.
 */
package com.example.new_sonic

/**
 * Every property except bufferSize is nullable and defaults to null; bufferSize is non-null and
 * defaults to "0", so a StreamInfo built with no arguments still has a buffer value.
 */
data class StreamInfo(
    val videoCodec: String? = null,
    val videoResolution: String? = null,
    val videoBitrate: String? = null,
    val frameRate: String? = null,
    val audioCodec: String? = null,
    val audioChannels: String? = null,
    val audioSampleRate: String? = null,
    val bufferSize: String = "0"
) {
    /**
     * Keys are exact codec strings, so a lookup only matches a full identifier; several keys share
     * one label, e.g. both "hvc1" and "hev1" give "H.265/HEVC".
     */
    companion object {
        // Video codec mappings
        val codecMap = mapOf(
            // H.264/AVC Profiles
            "avc1.4D401E" to "H.264 (Level 3.0)",
            "avc1.64001F" to "H.264 (Level 3.1)",
            "avc1.640020" to "H.264 (Level 3.2)",
            "avc1.640028" to "H.264 (Level 4.0)",
            "avc1.640029" to "H.264 (Level 4.1)",
            "avc1.640033" to "H.264 (Level 5.1)",

            // H.265/HEVC Profiles
            "hvc1" to "H.265/HEVC",
            "hev1" to "H.265/HEVC",
            "hvc1.1.6.L93.B0" to "H.265",
            "hvc1.2.4.L123.B0" to "H.265",

            // VP9
            "vp9" to "VP9",
            "vp09.00.41.08" to "VP9 Profile 0",
            "vp09.02.10.10" to "VP9 Profile 2 (HDR)",

            // AV1
            "av01" to "AV1",
            "av01.0.04M.08" to "AV1 Main Profile",
            "av01.0.05M.08" to "AV1 Main Profile",

            // Other Video Codecs
            "avc3" to "H.264 (AVC)",
            "mp4v" to "MPEG-4 Part 2",
            "mp4v.20.240" to "MPEG-4",
            "mp4v.20.244" to "MPEG-4",

            // Audio Codecs
            "mp4a.40.2" to "AAC-LC",
            "mp4a.40.5" to "AAC-HE (SBR)",
            "mp4a.40.29" to "AAC-HEv2 (SBR+PS)",
            "mp4a.40.34" to "AAC-ELD",
            "mp4a.67" to "AAC-LC",
            "mp4a.69" to "MP3",
            "mp4a.6B" to "MP3",
            "opus" to "Opus",
            "ac-3" to "Dolby Digital",
            "ec-3" to "Dolby Digital+",
            "dtsc" to "DTS",
            "dtse" to "DTS Express",
            "dtsh" to "DTS-HD HRA",
            "dtsl" to "DTS-HD MA",
            "alac" to "Apple Lossless",
            "flac" to "FLAC",
            "vorbis" to "Vorbis",
            "mp3" to "MP3",

            // Common DRM classes
            "mp4a.a5" to "AAC (DRM)",
            "mp4a.a6" to "AAC+ (DRM)"
        )

        /**
         * Picks the largest unit the value reaches and uses integer division, dropping the
         * remainder: 128_000 gives "128 Kbps", 2_500_000 gives "2 Mbps".
         */
        fun formatBitrate(bitrate: Int): String {
            return when {
                bitrate <= 0 -> "Unknown"
                bitrate < 1_000 -> "$bitrate bps"
                bitrate < 1_000_000 -> "${bitrate / 1_000} Kbps"
                else -> "${bitrate / 1_000_000} Mbps"
            }
        }

        /**
         * Only -1 counts as unknown; any other value is divided by 1000 with truncation, so 44100
         * gives "44 kHz".
         */
        fun formatSampleRate(sampleRate: Int): String {
            return if (sampleRate == -1) "Unknown" else "${sampleRate / 1000} kHz"
        }

        /**
         * Common counts get layout names; any other value, including 0, falls through to "N
         * channels".
         */
        fun formatChannels(channels: Int): String {
            return when (channels) {
                -1 -> "Unknown"
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1 Surround"
                8 -> "7.1 Surround"
                else -> "$channels channels"
            }
        }

        /**
         * The remainder check drops the decimal for whole values: 30.0 gives "30 fps", while 29.97
         * gives "29.97 fps".
         */
        fun formatFrameRate(frameRate: Float): String {
            return when {
                frameRate <= 0 -> "Unknown"
                frameRate % 1 == 0.0f -> "${frameRate.toInt()} fps"
                else -> "$frameRate fps"
            }
        }
    }
}
