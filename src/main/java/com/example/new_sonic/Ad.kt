/*
 * Holds one ad's id, its image URL, and its display count and duration as plain integers.
 */
package com.example.new_sonic

data class Ad(
    val id: Int,
    val imageUrl: String,
    val displayTimes: Int,
    val duration: Int
)
