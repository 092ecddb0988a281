package app.zenlato.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * With ZenlatoJson, protocolVersion is encoded even when left at its default.
 */
@Serializable
data class RpcRequest(
    val protocolVersion: Int = PROTOCOL_VERSION,
    val requestId: String,
    val method: String,
    val params: JsonObject,
)
