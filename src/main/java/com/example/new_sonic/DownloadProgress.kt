/*
 * Snapshot of a download's progress; totalBytes defaults to 1, not 0.
 */
package com.example.new_sonic

data class DownloadProgress(
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 1L,
    val estimatedRemainingTime: String? = ""
)
