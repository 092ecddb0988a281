/*
 * Serializable request pairing a conversation id with a title, both required.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationRenameParams(
    val conversationId: String,
    val title: String,
)
