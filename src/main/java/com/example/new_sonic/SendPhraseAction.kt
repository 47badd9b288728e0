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
) : Function0<Unit> {

    override fun invoke() {
        val messageToSend = phrase
        // Hides the welcome message whenever a phrase is sent.
        showWelcomeMessage.value = false
        val conversationHistory = conversationHistory
        // This item must be added before the request starts, because the response and error
        // callbacks overwrite whatever item is last; an item added before the reply arrives would
        // receive it instead.
        conversationHistory.add(
            ConversationItem(
                userMessage = messageToSend,
                isLoading = true
            )
        )
        val coroutineScope = coroutineScope
        coroutineScope.launch {
            sendChatMessage(
                context = context,
                messageToSend = messageToSend,
                selectedType = selectedType,
                conversationHistory = conversationHistory
            )
        }
    }
}
