/*
 * Wraps a selection callback and one conversation into a no-argument handler.
 */
package app.zenlato

import app.zenlato.core.model.Conversation

internal class ConversationSelectAction(
    private val onConversation: (Conversation) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        onConversation(conversation)
    }
}
