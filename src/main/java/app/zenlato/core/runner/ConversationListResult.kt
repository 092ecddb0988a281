/*
 * Serializable holder for a list of conversations plus a nextCursor string that defaults to null.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Conversation
import kotlinx.serialization.Serializable

@Serializable
data class ConversationListResult(
    val conversations: List<Conversation>,
    val nextCursor: String? = null,
)
