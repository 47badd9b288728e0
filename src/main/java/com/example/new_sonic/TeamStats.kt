/*
 * Match counts and goals; Standing keeps one each for all, home, away.
 */
package com.example.new_sonic

data class TeamStats(
    val played: Int,
    val win: Int,
    val draw: Int,
    val lose: Int,
    val goals: Goals
)
