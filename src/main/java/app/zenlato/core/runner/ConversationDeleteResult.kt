/*
 * Pairs a boolean deleted flag with a conversation identifier in one kotlinx-serializable data
 * class.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDeleteResult(
    val deleted: Boolean,
    val conversationId: String
)
