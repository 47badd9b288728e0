package com.example.new_sonic

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SetHistoryError(
    val conversationHistory: SnapshotStateList<ConversationItem>,
    // The index of the item of the message this answer belongs to.
    val index: Int
) : (String) -> Unit {

    override fun invoke(
        error: String
    ) {
        // Marks the message's item as failed with the error text and stops loading.
        if (index in conversationHistory.indices) {
            conversationHistory[index] =
                conversationHistory[index]
                    .copy(isLoading = false, errorMessage = error)
        }
    }
}
