/*
 * Keeps conversation snapshots in a process-wide concurrent map keyed by conversation id; put
 * replaces any earlier entry.
 */
package app.zenlato

import java.util.concurrent.ConcurrentHashMap

internal object ConversationMemory {
    private val snapshots = ConcurrentHashMap<String, ConversationSnapshot>()

    fun get(conversationId: String): ConversationSnapshot? = snapshots[conversationId]

    fun put(conversationId: String, snapshot: ConversationSnapshot) {
        snapshots[conversationId] = snapshot
    }

    fun remove(conversationId: String) {
        snapshots.remove(conversationId)
    }

    /**
     * Drops every snapshot whose serverId matches, whatever its key.
     */
    fun removeServer(serverId: String) {
        snapshots.entries.removeIf { it.value.serverId == serverId }
    }
}
