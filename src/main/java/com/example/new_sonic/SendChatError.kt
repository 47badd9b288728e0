/*
 * Reports a generic recommendation failure through the onError callback.
 */
package com.example.new_sonic

fun sendChatError(onError: (String) -> Unit) {
    onError("Failed to get recommendations")
}
