/*
 * Bundles timeline, applied sequence, active turn and message cursor with a serverId.
 */
package app.zenlato

import app.zenlato.core.model.Turn

internal data class ConversationSnapshot(
    val serverId: String,
    val timeline: TimelineState,
    val appliedSequence: Long,
    val activeTurn: Turn?,
    val messageCursor: String?,
)
