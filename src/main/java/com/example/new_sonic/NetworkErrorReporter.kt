/*
 * Turns an exception into a loading-stopped signal plus an error message.
 */
package com.example.new_sonic

suspend fun reportNetworkError(
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    e: Exception
) {
    onLoading(false)
    // A null localizedMessage is rendered as the text "null".
    onError("Network error: ${e.localizedMessage}")
}
