/*
 * Reports a failed HTTP reply to onError, e.g. "Server error: 500".
 */
package com.example.new_sonic

import okhttp3.Response

fun sendChatServerError(onError: (String) -> Unit, response: Response) {
    onError("Server error: ${response.code}")
}
