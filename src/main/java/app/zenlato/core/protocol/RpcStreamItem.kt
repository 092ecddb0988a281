package app.zenlato.core.protocol

import app.zenlato.core.model.Event
import kotlinx.serialization.Serializable

/**
 * One line of a streamed reply: an "event", a "checkpoint" (nextSequence, timedOut) or an "error".
 */
@Serializable
data class RpcStreamItem(
    val protocolVersion: Int,
    val requestId: String,
    val itemType: String,
    val event: Event? = null,
    val nextSequence: Long? = null,
    val timedOut: Boolean? = null,
    val error: RpcError? = null,
)
