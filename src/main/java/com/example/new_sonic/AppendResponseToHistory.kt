package com.example.new_sonic

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AppendResponseToHistory(
    val conversationHistory: SnapshotStateList<ConversationItem>
) : Function1<ChatMessage, Unit> {

    override fun invoke(
        response: ChatMessage
    ) {
        val conversationHistory = conversationHistory
        val lastIndex = conversationHistory.lastIndex
        // Writes the response into the last item and clears its loading flag; an empty history is
        // left unchanged.
        if (lastIndex >= 0) {
            conversationHistory[lastIndex] =
                conversationHistory[lastIndex]
                    .copy(botResponse = response, isLoading = false)
        }
    }
}
