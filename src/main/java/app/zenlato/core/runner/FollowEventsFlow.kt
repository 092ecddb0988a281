/*
 * Wraps the raw line flow so that each collection decodes and validates lines through a new
 * FollowEventsCollector bound to one request id.
 */
package app.zenlato.core.runner

import app.zenlato.core.protocol.RpcStreamItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FollowEventsFlow(
    private val upstream: Flow<ByteArray>,
    private val requestId: String,
) : Flow<RpcStreamItem> {
    override suspend fun collect(collector: FlowCollector<RpcStreamItem>) {
        upstream.collect(FollowEventsCollector(collector, requestId))
    }
}
