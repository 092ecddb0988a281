/*
 * Deletes a conversation on the server, then removes it from the local list and ConversationMemory
 * and saves a detail snapshot. deletingConversation holds the conversation while the request runs
 * and is reset to null in finally, whether or not the delete succeeded.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

internal suspend fun removeConversation(
    context: Context,
    server: StoredServer,
    conversation: Conversation,
    deletingConversation: MutableState<Conversation?>,
    conversations: MutableState<List<Conversation>>,
    runnerVersion: MutableState<String?>,
    userHome: MutableState<String?>,
    engines: MutableState<List<Engine>>,
    conversationCursor: MutableState<String?>,
    conversationsError: MutableState<String?>,
) {
    deletingConversation.value = conversation
    try {
        withReadyServer(context, server) { connection ->
            connection.client.deleteConversation(conversation.id)
        }
        // Runs only after the server delete returns without throwing; on failure the list stays
        // unchanged and the error is shown through conversationsError.
        conversations.value = conversations.value.filterNot { it.id == conversation.id }
        ConversationMemory.remove(conversation.id)
        saveServerDetailSnapshot(
            server,
            runnerVersion,
            userHome,
            engines,
            conversations,
            conversationCursor,
        )
    } catch (err: Throwable) {
        conversationsError.value = userFacingError(err, server.endpoint)
    } finally {
        deletingConversation.value = null
    }
}
