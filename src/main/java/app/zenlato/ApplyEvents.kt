package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Event
import app.zenlato.core.model.Turn

private val TURN_END_STATUSES = mapOf(
    "turn.completed" to "completed",
    "turn.failed" to "failed",
    "turn.cancelled" to "cancelled",
    "turn.interrupted" to "interrupted",
)

internal fun active(activeTurn: MutableState<Turn?>): Boolean = isActiveTurnStatus(activeTurn.value?.status)

/**
 * Reduces the events not yet applied into the timeline, ends the active turn on its final event,
 * and keeps the result in ConversationMemory.
 */
internal fun applyEvents(
    appliedSequence: MutableState<Long>,
    timeline: MutableState<TimelineState>,
    conversation: Conversation,
    server: StoredServer,
    activeTurn: MutableState<Turn?>,
    messageCursor: MutableState<String?>,
    events: List<Event>,
) {
    // Replay and follow may overlap; an event at or below the applied sequence is already shown.
    val fresh = events.filter { it.sequence > appliedSequence.value }.sortedBy { it.sequence }
    if (fresh.isEmpty()) return
    timeline.value = timeline.value.withEvents(fresh)
    appliedSequence.value = fresh.last().sequence
    val turn = activeTurn.value
    fresh.lastOrNull { it.turnId == turn?.id && it.data.text("type") in TURN_END_STATUSES }?.let { end ->
        activeTurn.value = turn?.copy(status = TURN_END_STATUSES.getValue(end.data.text("type")!!))
    }
    saveSnapshot(conversation, server, timeline, appliedSequence, activeTurn, messageCursor)
}

internal fun saveSnapshot(
    conversation: Conversation,
    server: StoredServer,
    timeline: MutableState<TimelineState>,
    appliedSequence: MutableState<Long>,
    activeTurn: MutableState<Turn?>,
    messageCursor: MutableState<String?>,
) {
    ConversationMemory.put(
        conversation.id,
        ConversationSnapshot(server.endpoint.id, timeline.value, appliedSequence.value, activeTurn.value, messageCursor.value),
    )
}
