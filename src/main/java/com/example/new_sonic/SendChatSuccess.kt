/*
 * Wraps the reply text and recommendations in a ChatMessage for onSuccess; messageText must not be
 * null.
 */
package com.example.new_sonic

fun sendChatSuccess(
    onSuccess: (ChatMessage) -> Unit,
    messageText: String?,
    recommendations: List<Recommendation>
) {
    onSuccess(ChatMessage(messageText!!, recommendations))
}
