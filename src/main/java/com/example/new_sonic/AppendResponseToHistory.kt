package com.example.new_sonic

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AppendResponseToHistory(
    val conversationHistory: SnapshotStateList<ConversationItem>,
    // The index of the item of the message this answer belongs to.
    val index: Int
) : (ChatMessage) -> Unit {

    override fun invoke(
        response: ChatMessage
    ) {
        // Writes the response into the message's item and clears its loading flag.
        if (index in conversationHistory.indices) {
            conversationHistory[index] =
                conversationHistory[index]
                    .copy(botResponse = response, isLoading = false)
        }
    }
}
