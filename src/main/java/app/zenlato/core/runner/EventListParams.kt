/*
 * Serializable parameters carrying a conversation ID, a Long sequence value and an Int limit.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class EventListParams(

    val conversationId: String,

    val afterSequence: Long,

    val limit: Int

)
