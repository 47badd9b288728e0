/*
 * Wraps a list of Standing entries as one response object.
 */
package com.example.new_sonic

data class StandingsResponse(
    val standings: List<Standing>
)
