/*
 * Pairs a season's identifier with its name as an immutable value.
 */
package com.example.new_sonic

data class SeasonInfo(
    val _id: String,
    val name: String
)
