package com.example.new_sonic

// API Response Models
data class Standing(
    val _id: String,
    val rank: Int,
    val points: Int,
    val goalsDiff: Int,
    val team: Team,
    val all: TeamStats,
    val home: TeamStats,
    val away: TeamStats,
    val group: String,
    val form: String,
    val status: String,
    val description: String,
    val update: String
)
