/*
 * Models the outcome of a content lookup: an error message, a final video URL, or a pair of
 * strings for M3U8 content.
 */
package com.example.new_sonic

sealed class ContentResult {
    data class Error(val message: String) : ContentResult()
    data class VideoContent(val finalUrl: String) : ContentResult()
    data class M3U8Content(val content: Pair<String, String>) : ContentResult()
}
