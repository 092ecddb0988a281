/*
 * Opens the menu for one conversation by storing its id in the shared state, replacing any other
 * conversation's id because only one is held.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation

internal class ConversationMenuOpenAction(
    private val conversation: Conversation,
    private val conversationMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        conversationMenuId.value = conversation.id
    }
}
