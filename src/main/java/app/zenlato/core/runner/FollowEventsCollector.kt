/*
 * Decodes each raw output line of a follow-events stream into an RpcStreamItem and checks that it
 * belongs to the expected request. Event and checkpoint items are then passed to the downstream
 * collector. Error items, unknown item types and malformed lines end collection by throwing
 * ProtocolException.
 */
package app.zenlato.core.runner

import app.zenlato.core.protocol.ProtocolException
import app.zenlato.core.protocol.RpcStreamItem
import app.zenlato.core.protocol.ZenlatoJson
import app.zenlato.core.protocol.validateEnvelope

import kotlinx.coroutines.flow.FlowCollector

internal class FollowEventsCollector(
    private val downstream: FlowCollector<RpcStreamItem>,
    private val requestId: String,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        val item = try {
            // Strict UTF-8 decoding means bad bytes also fail here and become STREAM_ITEM_INVALID,
            // with the original exception kept as cause.
            ZenlatoJson.decodeFromString(RpcStreamItem.serializer(), value.decodeUtf8Strict())
        } catch (error: Exception) {
            throw ProtocolException(
                code = "STREAM_ITEM_INVALID",
                message = "Runner returned an invalid stream item",
            ).also { it.initCause(error) }
        }
        // The envelope check runs before dispatch, so nothing reaches downstream until its request
        // id and protocol version have been checked.
        validateEnvelope(requestId, item.protocolVersion, item.requestId)
        when (item.itemType) {
            "event" -> downstream.emit(item.takeIf { it.event != null } ?: invalidStreamItem())
            "checkpoint" -> {
                // A checkpoint needs both nextSequence and timedOut; if either is missing,
                // invalidStreamItem throws before anything is emitted.
                if (item.nextSequence == null || item.timedOut == null) invalidStreamItem()
                downstream.emit(item)
            }
            "error" -> {
                val error = item.error ?: invalidStreamItem()
                throw ProtocolException(error.code, error.message, error.retryable, error.details)
            }
            else -> invalidStreamItem()
        }
    }
}
