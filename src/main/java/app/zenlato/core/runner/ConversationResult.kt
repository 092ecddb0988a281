/*
 * Wraps a single Conversation in a serializable data class for encoding.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Conversation
import kotlinx.serialization.Serializable

@Serializable
data class ConversationResult(
    val conversation: Conversation,
)
