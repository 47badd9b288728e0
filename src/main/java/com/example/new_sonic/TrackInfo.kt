package com.example.new_sonic

/**
 * groupIndex counts only supported groups of the same track type, as PlayerTracksListener assigns
 * it.
 */
data class TrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val language: String? = null
) {
    // VLC's own id of the track, which its tracks keep as trackIndex.
    val id: Int get() = trackIndex
}
