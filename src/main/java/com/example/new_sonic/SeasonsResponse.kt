/*
 * Holds a list of season strings in its seasons field.
 */
package com.example.new_sonic

data class SeasonsResponse(
    val seasons: List<String>
)
