package app.zenlato

import android.content.Context

// Runs attempt; if it fails with a retryable error, calls onRetry and runs attempt once more.
suspend fun <T> retryOnceOnConnectionFailure(
    isRetryable: (Throwable) -> Boolean,
    onRetry: suspend () -> Unit = {},
    attempt: suspend () -> T,
): T {
    try {
        return attempt()
    } catch (error: Throwable) {
        if (!isRetryable(error)) throw error
    }
    onRetry()
    // The second attempt's failure propagates unchanged; there is never a third attempt.
    return attempt()
}

/**
 * Only failures that isConnectionFailure accepts are retried; onStage is passed to both attempts,
 * so a retry can report stages again.
 */
suspend fun <T> withReadyServerRetrying(
    context: Context,
    server: StoredServer,
    onStage: (ServerConnectionStage) -> Unit = {},
    block: suspend (ReadyServerConnection) -> T,
): T = retryOnceOnConnectionFailure(
    isRetryable = Throwable::isConnectionFailure,
    attempt = {
        withReadyServer(context, server, onStage, block)
    },
)
