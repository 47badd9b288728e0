package com.example.new_sonic

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SetHistoryError(
    val conversationHistory: SnapshotStateList<ConversationItem>
) : Function1<String, Unit> {

    override fun invoke(
        error: String
    ) {
        val conversationHistory = conversationHistory
        val lastIndex = conversationHistory.lastIndex
        // Marks the last item as failed with the error text and stops loading; an empty history is
        // ignored.
        if (lastIndex >= 0) {
            conversationHistory[lastIndex] =
                conversationHistory[lastIndex]
                    .copy(isLoading = false, errorMessage = error)
        }
    }
}
