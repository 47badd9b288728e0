/*
 * Wraps league entries as a plain list of strings in a leagues field.
 */
package com.example.new_sonic

data class LeaguesResponse(
    val leagues: List<String>
)
