package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

/**
 * Stores what the server detail screen shows in ServerOverviewMemory. The engines' timestamp moves
 * only when they were just fetched, so the five-minute reuse counts from the last real fetch.
 */
internal fun saveServerDetailSnapshot(
    server: StoredServer,
    runnerVersion: MutableState<String?>,
    userHome: MutableState<String?>,
    engines: MutableState<List<Engine>>,
    conversations: MutableState<List<Conversation>>,
    conversationCursor: MutableState<String?>,
    enginesRefreshed: Boolean = false,
) {
    val previous = ServerOverviewMemory.get(server.endpoint.id)
    ServerOverviewMemory.put(
        server.endpoint.id,
        ServerOverviewSnapshot(
            runnerVersion = runnerVersion.value,
            userHome = userHome.value.orEmpty(),
            engines = engines.value,
            conversations = conversations.value,
            conversationCursor = conversationCursor.value,
            enginesRefreshedAtMillis = if (enginesRefreshed) System.currentTimeMillis() else previous?.enginesRefreshedAtMillis ?: 0L,
        ),
    )
}
