package com.example.new_sonic

/**
 * groupIndex counts only supported groups of the same track type, as PlayerTracksListener assigns
 * it.
 */
data class TrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String
)
