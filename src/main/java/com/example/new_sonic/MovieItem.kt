package com.example.new_sonic

// نموذج لإعداد البيانات
data class MovieItem(
    val id: Int,
    val displayName: String,
    val sourceUrl: String
)
