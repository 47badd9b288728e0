/*
 * Holds a team's id, name and logo; each Standing embeds one.
 */
package com.example.new_sonic

data class Team(
    val id: String,
    val name: String,
    val logo: String
)
