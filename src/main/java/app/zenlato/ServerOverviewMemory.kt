/*
 * Keeps overview snapshots in memory, keyed by server id, in a process-wide object. A concurrent
 * map lets callers on different threads read and replace entries without extra locking.
 */
package app.zenlato

import app.zenlato.core.model.ModelCapability
import java.util.concurrent.ConcurrentHashMap

object ServerOverviewMemory {
    private val snapshots = ConcurrentHashMap<String, ServerOverviewSnapshot>()

    fun get(serverId: String): ServerOverviewSnapshot? = snapshots[serverId]

    fun put(serverId: String, snapshot: ServerOverviewSnapshot) {
        snapshots[serverId] = snapshot
    }

    fun remove(serverId: String) {
        snapshots.remove(serverId)
    }

    /**
     * Returns null if the server, the engine or the model is missing at any step.
     */
    fun model(serverId: String, engineId: String, modelId: String): ModelCapability? =
        snapshots[serverId]
            ?.engines
            ?.firstOrNull { it.id == engineId }
            ?.models
            ?.firstOrNull { it.id == modelId }
}
