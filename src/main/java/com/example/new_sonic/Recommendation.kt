/*
 * Holds one recommended item's id, title, type and optional cover.
 */
package com.example.new_sonic

data class Recommendation(
    val id: String,
    val title: String,
    val type: String,
    val cover: String?,
)
