package com.example.new_sonic

// Data class to hold episode details
data class EpisodeItem(
    val title: String,
    val sourceUrl: String,
    val episodeImage: String?
)
