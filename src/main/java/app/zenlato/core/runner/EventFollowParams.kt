/*
 * Bundles a conversation id, a Long afterSequence and an Int timeoutMs into one serializable
 * value.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class EventFollowParams(val conversationId: String, val afterSequence: Long, val timeoutMs: Int)
