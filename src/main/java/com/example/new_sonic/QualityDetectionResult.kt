package com.example.new_sonic

// Quality detection result
data class QualityDetectionResult(
    val qualities: List<QualityOption>?,
    val finalUrl: String,
    val contentType: String
)
