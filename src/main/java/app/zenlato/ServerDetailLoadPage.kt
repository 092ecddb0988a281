/*
 * Loads the server detail page: it fetches the first page of conversations with its cursor, copies
 * the runner version and user home from the connection, and stamps the current time. Then it
 * persists all of these as a snapshot; `enginesState` is passed through to the snapshot unchanged.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

internal suspend fun loadServerDetailPage(
    connection: ReadyServerConnection,
    conversationsState: MutableState<List<Conversation>>,
    conversationCursorState: MutableState<String?>,
    runnerVersionState: MutableState<String?>,
    userHomeState: MutableState<String?>,
    nowState: MutableState<Long>,
    server: StoredServer,
    enginesState: MutableState<List<Engine>>,
) {
    connection.client.conversations().also { page ->
        conversationsState.value = page.conversations
        // The cursor from this first page is where later paging continues.
        conversationCursorState.value = page.nextCursor
    }
    runnerVersionState.value = connection.installation.handshake.runnerVersion
    userHomeState.value = connection.system.userHome
    nowState.value = System.currentTimeMillis()
    saveServerDetailSnapshot(server, runnerVersionState, userHomeState, enginesState, conversationsState, conversationCursorState)
}
