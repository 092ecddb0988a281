/*
 * Holds one message of a conversation as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, turnId and assets may be missing from the input and then take their defaults,
 * null and an empty list.
 */
@Serializable
data class Message(
    val id: String,
    val conversationId: String,
    val turnId: String? = null,
    val role: String,
    val content: String,
    val contentFormat: String,
    val status: String,
    val assets: List<Asset> = emptyList(),
    val createdAt: String,
    val updatedAt: String,
)
