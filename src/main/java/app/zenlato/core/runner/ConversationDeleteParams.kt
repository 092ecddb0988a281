/*
 * Wraps one conversation identifier string in a kotlinx-serializable data class, so it can be
 * encoded and decoded as a parameter object.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDeleteParams(
    val conversationId: String
)
