/*
 * Wraps a list of Match records in one object under matches.
 */
package com.example.new_sonic

data class MatchesResponse(
    val matches: List<Match>
)
