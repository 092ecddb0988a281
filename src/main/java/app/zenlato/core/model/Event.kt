/*
 * Serializable event carrying a sequence number and JSON payload; when decoding, only turnId may
 * be absent, becoming null.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Event(
    val id: String,
    val conversationId: String,
    val turnId: String? = null,
    val sequence: Long,
    val createdAt: String,
    val data: Map<String, JsonElement>,
)
