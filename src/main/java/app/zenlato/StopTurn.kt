/*
 * Cancels a turn on the server, keeping the stopping flag raised throughout and turning any
 * failure into a user-facing error.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun stopTurn(
    context: Context,
    server: StoredServer,
    stopping: MutableState<Boolean>,
    turnId: String,
    streamGeneration: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    stopping.value = true
    try {
        withReadyServer(context, server) { connection ->
            connection.client.cancelTurn(turnId)
        }
        // Runs only if cancelTurn returned, so a failed cancel leaves the generation as it was.
        streamGeneration.value += 1
    } catch (throwable: Throwable) {
        errorMessage.value = userFacingError(throwable, server.endpoint)
    } finally {
        stopping.value = false
    }
}
