package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendPhraseAction(
    val phrase: String,
    val conversationHistory: SnapshotStateList<ConversationItem>,
    val coroutineScope: CoroutineScope,
    val showWelcomeMessage: MutableState<Boolean>,
    val context: Context,
    val selectedType: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val messageToSend = phrase
        // Hides the welcome message whenever a phrase is sent.
        showWelcomeMessage.value = false
        // This item is added before the request starts, and the response and error callbacks
        // write into it by its index, even when later messages follow it before the reply.
        conversationHistory.add(
            ConversationItem(
                userMessage = messageToSend,
                isLoading = true
            )
        )
        val index = conversationHistory.lastIndex
        coroutineScope.launch {
            sendChatMessage(
                context = context,
                messageToSend = messageToSend,
                selectedType = selectedType,
                conversationHistory = conversationHistory,
                index = index
            )
        }
    }
}
