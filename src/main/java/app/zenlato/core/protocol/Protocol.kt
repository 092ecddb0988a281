/*
 * Sets the protocol version, byte limits and strict JSON settings, and checks that a runner
 * response envelope carries the supported version and the request's ID. A mismatch in either
 * throws ProtocolException, with the version checked first.
 */
package app.zenlato.core.protocol

import kotlinx.serialization.json.Json

const val PROTOCOL_VERSION = 1
const val MAX_REQUEST_BYTES = 1_048_576
const val MAX_RESPONSE_BYTES = 8_388_608
const val MAX_STREAM_LINE_BYTES = 512 * 1024

val ZenlatoJson: Json = Json {
    encodeDefaults = true
    explicitNulls = false
    // Unknown keys make decoding fail instead of being skipped.
    ignoreUnknownKeys = false
    isLenient = false
    allowSpecialFloatingPointValues = false
}

@Throws(ProtocolException::class)
fun validateEnvelope(expectedRequestId: String, protocolVersion: Int, requestId: String) {
    if (protocolVersion != PROTOCOL_VERSION) {
        throw ProtocolException(
            code = "PROTOCOL_VERSION_UNSUPPORTED",
            message = "Runner returned protocol version $protocolVersion",
        )
    }
    if (requestId != expectedRequestId) {
        throw ProtocolException(
            code = "RESPONSE_REQUEST_ID_MISMATCH",
            message = "Runner response does not match the request",
        )
    }
}
