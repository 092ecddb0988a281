/*
 * Holds one server's overview state as an immutable value that ServerOverviewMemory stores per
 * server id.
 */
package app.zenlato

import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Engine

data class ServerOverviewSnapshot(
    val runnerVersion: String?,
    val userHome: String,
    val engines: List<Engine>,
    val conversations: List<Conversation>,
    val conversationCursor: String?,
    val enginesRefreshedAtMillis: Long,
)
