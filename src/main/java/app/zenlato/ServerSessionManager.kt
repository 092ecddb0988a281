/*
 * Shares one ready SSH connection per endpoint id through an AsyncResourcePool. It hands the pool
 * a factory that opens a new server connection and reports progress through onStage.
 */
package app.zenlato

import android.content.Context

/** App-wide owner for SSH sessions, keyed by server id. */
object ServerSessionManager {
    private val pool = AsyncResourcePool<String, ReadyServerConnection>()

    suspend fun connection(
        context: Context,
        server: StoredServer,
        onStage: (ServerConnectionStage) -> Unit = {},
    ): ReadyServerConnection = pool.get(server.endpoint.id) {
        // The application context is used because a pooled connection can outlive the screen that
        // asked for it.
        openNewReadyServer(context.applicationContext, server, onStage)
    }

    fun invalidate(serverId: String, expected: ReadyServerConnection? = null) {
        pool.invalidate(serverId, expected)
    }

    fun close(serverId: String) {
        pool.close(serverId)
    }
}
