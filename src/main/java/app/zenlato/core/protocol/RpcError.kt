/*
 * Serializable error record with code, message, retryable flag and JSON details; none has a
 * default, so all four are required when decoding.
 */
package app.zenlato.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RpcError(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val details: JsonObject,
)
