/*
 * Caches one AutoCloseable per key and opens it lazily under a per-key Mutex, so concurrent get
 * calls for the same key run opener only once. invalidate removes the cached value and closes it.
 * When expected is passed, it does so only if the cached value is still that same instance.
 */
package app.zenlato

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AsyncResourcePool<K : Any, V : AutoCloseable> {
    private val values = ConcurrentHashMap<K, V>()
    private val locks = ConcurrentHashMap<K, Mutex>()

    suspend fun get(key: K, opener: suspend () -> V): V {
        values[key]?.let { return it }
        return locks.getOrPut(key) { Mutex() }.withLock {
            values[key]?.let { return it }
            opener().also { values[key] = it }
        }
    }

    fun invalidate(key: K, expected: V? = null) {
        val current = values[key] ?: return
        if (expected != null && current !== expected) return
        if (values.remove(key, current)) current.close()
    }

    fun close(key: K) {
        invalidate(key)
        locks.remove(key)
    }
}
