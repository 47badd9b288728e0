/*
 * Immutable record of one actuality item with its text, image string, type and status codes, view
 * count and published string.
 */
package com.example.new_sonic

data class Actuality(
    val id: Int,
    val title: String,
    val summary: String,
    val img: String,
    val type: Int,
    val status: Int,
    val views: Int,
    val published: String
)
