package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendChatMessage(
    context: Context,
    messageToSend: String,
    selectedType: MutableState<String>,
    conversationHistory: SnapshotStateList<ConversationItem>
) {
    // selectedType is read once here; the Boolean result is ignored, and success or error updates
    // the last history item.
    sendChatRequest(
        context,
        messageToSend,
        selectedType.value,
        IgnoreBooleanResult,
        AppendResponseToHistory(conversationHistory),
        SetHistoryError(conversationHistory)
    )
}
