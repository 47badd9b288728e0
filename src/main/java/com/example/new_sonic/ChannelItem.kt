/*
 * Holds one channel's id, display name, optional icon and source URL.
 */
package com.example.new_sonic

data class ChannelItem(
    val id: Int,
    val displayName: String,
    val icon: String?,
    val sourceUrl: String
)
