/*
 * Pairs a message text with its list of Recommendation values.
 */
package com.example.new_sonic

data class ChatMessage(
    val message: String,
    val recommendations: List<Recommendation>
)
