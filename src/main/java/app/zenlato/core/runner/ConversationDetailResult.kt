/*
 * Serializable result pairing a conversation with its messages, plus an optional active turn,
 * event cursor and next-page cursor.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Message
import app.zenlato.core.model.Turn
import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class ConversationDetailResult(
    val conversation: Conversation,
    val messages: List<Message>,
    val activeTurn: Turn? = null,
    val activeEventCursor: Long? = null,
    val nextCursor: String? = null,
)
