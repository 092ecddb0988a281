/*
 * Serializable RPC reply holding an ok flag plus an optional JSON result and an optional RpcError.
 */
package app.zenlato.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Defaulted result and error may be absent from decoded JSON and become null.
 */
@Serializable
data class RpcResponse(
    val protocolVersion: Int,
    val requestId: String,
    val ok: Boolean,
    val result: JsonElement? = null,
    val error: RpcError? = null
)
