/*
 * Suspending loader that writes the server detail page into Compose states owned by the caller. It
 * raises the loading flag and clears the old error, then runs loadServerDetailPage inside
 * withReadyServer once a connection is ready. Any failure except cancellation becomes a
 * user-facing message.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ServerDetailConversationsLoader(
    private val context: Context,
    private val server: StoredServer,
    private val conversationsLoading: MutableState<Boolean>,
    private val conversationsError: MutableState<String?>,
    private val conversations: MutableState<List<Conversation>>,
    private val conversationCursor: MutableState<String?>,
    private val runnerVersion: MutableState<String?>,
    private val userHome: MutableState<String?>,
    private val now: MutableState<Long>,
    private val engines: MutableState<List<Engine>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            conversationsLoading.value = true
            // Cleared before the attempt so a message from an earlier failure doesn't remain
            // during a retry.
            conversationsError.value = null
            try {
                withReadyServer(
                    context,
                    server,
                    block = { connection ->
                        loadServerDetailPage(connection, conversations, conversationCursor, runnerVersion, userHome, now, server, engines)
                    },
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation stops the coroutine normally instead of showing a
                // cancelled load as an error.
                throw error
            } catch (error: Throwable) {
                conversationsError.value = userFacingError(error, server.endpoint)
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays set.
                conversationsLoading.value = false
            }
        }
}
