/*
 * Fetches the next page of conversations at the given cursor through a ready server connection,
 * appends only those whose ids are not yet listed, stores the returned cursor and saves a detail
 * snapshot. The loading flag is raised before the request and cleared in finally on every outcome,
 * and a thrown error becomes a user-facing message in conversationsError.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

internal suspend fun loadMoreConversations(
    context: Context,
    server: StoredServer,
    loadingMoreConversations: MutableState<Boolean>,
    cursor: String,
    conversations: MutableState<List<Conversation>>,
    conversationCursor: MutableState<String?>,
    runnerVersion: MutableState<String?>,
    userHome: MutableState<String?>,
    engines: MutableState<List<Engine>>,
    conversationsError: MutableState<String?>,
) {
    loadingMoreConversations.value = true
    try {
        withReadyServer(context, server) { connection ->
            val nextPage = connection.client.conversations(cursor)
            // Skip conversations that are already listed.
            val knownIds = conversations.value.map { it.id }.toHashSet()
            // For example, with ids 1 and 2 listed and a page holding 2 and 3, only 3 is appended.
            val uniqueMore = nextPage.conversations.filter { it.id !in knownIds }
            conversations.value = conversations.value + uniqueMore
            conversationCursor.value = nextPage.nextCursor
            saveServerDetailSnapshot(
                server,
                runnerVersion,
                userHome,
                engines,
                conversations,
                conversationCursor,
            )
        }
    } catch (err: Throwable) {
        conversationsError.value = userFacingError(err, server.endpoint)
    } finally {
        loadingMoreConversations.value = false
    }
}
