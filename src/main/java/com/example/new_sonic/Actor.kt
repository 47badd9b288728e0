/*
 * Holds one cast entry: its id, name and character, a profile path that may be null, and an
 * integer order.
 */
package com.example.new_sonic

data class Actor(
    val id: Int,
    val name: String,
    val character: String,
    val profilePath: String?,
    val order: Int
)
