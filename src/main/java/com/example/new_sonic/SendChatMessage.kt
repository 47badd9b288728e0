package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendChatMessage(
    context: Context,
    messageToSend: String,
    selectedType: MutableState<String>,
    conversationHistory: SnapshotStateList<ConversationItem>,
    index: Int
) {
    // selectedType is read once here; the Boolean result is ignored, and success or error updates
    // the message's history item at index.
    sendChatRequest(
        context,
        messageToSend,
        selectedType.value,
        IgnoreBooleanResult,
        AppendResponseToHistory(conversationHistory, index),
        SetHistoryError(conversationHistory, index)
    )
}
