/*
 * Closed set of YouTube player states; only Error carries data, a message.
 */
package com.example.new_sonic

sealed class YouTubePlayerState {
    object Ready : YouTubePlayerState()
    object Loading : YouTubePlayerState()
    object Playing : YouTubePlayerState()
    data class Error(val message: String) : YouTubePlayerState()
}
