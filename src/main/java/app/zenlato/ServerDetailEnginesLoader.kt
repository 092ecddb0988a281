/*
 * Loads the server's engine list, skipping the network when the in-memory overview snapshot is
 * recent and engines are already shown. Otherwise it sets the loading flag, clears the error and
 * runs ServerDetailEnginesRefresher inside withReadyServer, which fetches engines and saves a new
 * snapshot. Failures other than cancellation become a user-facing message in enginesError.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ServerDetailEnginesLoader(
    private val server: StoredServer,
    private val context: Context,
    private val refreshGeneration: MutableState<Int>,
    private val engines: MutableState<List<Engine>>,
    private val enginesLoading: MutableState<Boolean>,
    private val enginesError: MutableState<String?>,
    private val runnerVersion: MutableState<String?>,
    private val userHome: MutableState<String?>,
    private val conversations: MutableState<List<Conversation>>,
    private val conversationCursor: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            val snapshot = ServerOverviewMemory.get(server.endpoint.id)
            // Engines cached within the last five minutes are reused unless a refresh was requested.
            val overviewCacheIsFresh = refreshGeneration.value <= 0 && snapshot != null &&
                System.currentTimeMillis() - snapshot.enginesRefreshedAtMillis <= 300_000L
            // An empty list forces a fetch even with a fresh cache; for example, a snapshot
            // 240,000 ms old, no refresh requested and three engines shown returns here without a
            // request.
            if (overviewCacheIsFresh && engines.value.isNotEmpty()) {
                // Only the loading flag is reset on this path; enginesError keeps whatever it
                // held.
                enginesLoading.value = false
                return
            }
            enginesLoading.value = true
            enginesError.value = null
            try {
                withReadyServer(
                    context,
                    server,
                    block = ServerDetailEnginesRefresher(
                        refreshGeneration = refreshGeneration,
                        engines = engines,
                        server = server,
                        runnerVersion = runnerVersion,
                        userHome = userHome,
                        conversations = conversations,
                        conversationCursor = conversationCursor,
                    )
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine rather than being shown as an
                // engines error.
                throw error
            } catch (error: Throwable) {
                enginesError.value = userFacingError(error, server.endpoint)
            } finally {
                enginesLoading.value = false
            }
        }
}
