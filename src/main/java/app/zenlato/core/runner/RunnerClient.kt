package app.zenlato.core.runner

import app.zenlato.core.protocol.ProtocolException

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Casts rather than converts, so arrays, primitives and null are rejected with
 * IllegalArgumentException.
 */
internal fun requireObject(element: JsonElement) =
    element as? JsonObject ?: throw IllegalArgumentException("Runner params must be a JSON object")

// Decodes as UTF-8, failing on malformed or unmappable input instead of substituting characters.
internal fun ByteArray.decodeUtf8Strict(): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(this))
        .toString()

/**
 * Returns Nothing, so it can sit on the right of ?: or replace a value in a when branch.
 */
internal fun invalidStreamItem(): Nothing =
    throw ProtocolException("STREAM_ITEM_INVALID", "Runner stream item is incomplete")
