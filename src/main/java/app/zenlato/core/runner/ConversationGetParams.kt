/*
 * Serializable request naming a conversation, with optional message cursor and limit defaulting to
 * 500.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationGetParams(
    val conversationId: String,
    val messageCursor: String? = null,
    val messageLimit: Int = 500,
)
