/*
 * A sealed set of three destinations: all servers, one stored server, or a conversation together
 * with its server.
 */
package app.zenlato

import app.zenlato.core.model.Conversation

sealed interface Destination {
    data object Servers : Destination
    data class Server(val server: StoredServer) : Destination
    data class ConversationChat(
        val server: StoredServer,
        val conversation: Conversation,
    ) : Destination
}
