/*
 * Closes the conversation menu, then stores this conversation as the pending delete; both writes
 * go to Compose state owned by the caller.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation

internal class ConversationDeleteAction(
    private val conversation: Conversation,
    private val conversationMenuId: MutableState<String?>,
    private val pendingConversationDelete: MutableState<Conversation?>,
) : () -> Unit {
    override fun invoke() {
        conversationMenuId.value = null
        pendingConversationDelete.value = conversation
    }
}
