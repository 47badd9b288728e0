package com.example.new_sonic

// Quality option
data class QualityOption(
    val bandwidth: Int,
    val resolution: String,
    val url: String,
    val label: String
)
