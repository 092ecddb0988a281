/*
 * Connection callback that fetches the engine list into shared state. It then saves a server
 * detail snapshot built from that state and the other detail fields, flagged as an engines
 * refresh.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

internal class ServerDetailEnginesRefresher(
    private val refreshGeneration: MutableState<Int>,
    private val engines: MutableState<List<Engine>>,
    private val server: StoredServer,
    private val runnerVersion: MutableState<String?>,
    private val userHome: MutableState<String?>,
    private val conversations: MutableState<List<Conversation>>,
    private val conversationCursor: MutableState<String?>,
) : suspend (ReadyServerConnection) -> Unit {
    override suspend fun invoke(connection: ReadyServerConnection) {
                // A refreshGeneration above zero asks the client for a forced refresh; zero or
                // below requests without it.
                engines.value = connection.client.engines(refresh = refreshGeneration.value > 0).engines
                // Runs after engines.value is set, so the snapshot receives the newly fetched
                // list.
                saveServerDetailSnapshot(
                    server = server,
                    runnerVersion = runnerVersion,
                    userHome = userHome,
                    engines = engines,
                    conversations = conversations,
                    conversationCursor = conversationCursor,
                    enginesRefreshed = true
                )
            }
}
