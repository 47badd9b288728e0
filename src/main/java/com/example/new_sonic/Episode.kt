/*
 * Describes one numbered episode; its plot, image and duration may be null.
 */
package com.example.new_sonic

data class Episode(
    val episodeNumber: Int,
    val title: String,
    val plot: String?,
    val episodeImage: String?,
    val duration: Int?
)
