/*
 * Exception carrying a machine-readable error code, a retryable flag that defaults to false, and
 * JSON details.
 */
package app.zenlato.core.protocol

import kotlinx.serialization.json.JsonObject

class ProtocolException(
    val code: String,
    message: String,
    val retryable: Boolean = false,
    val details: JsonObject = JsonObject(emptyMap()),
) : Exception(message)
