/*
 * Holds one user message with its optional bot reply, a loading flag and error text.
 */
package com.example.new_sonic

data class ConversationItem(
    val userMessage: String,
    val botResponse: ChatMessage? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
