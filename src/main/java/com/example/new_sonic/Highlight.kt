/*
 * Holds one highlight's id, title, thumbnail, duration and url, all as strings.
 */
package com.example.new_sonic

data class Highlight(
    val id: String,
    val title: String,
    val thumbnail: String,
    val duration: String,
    val url: String
)
