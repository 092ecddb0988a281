/*
 * Loads a conversation's detail and history from the server into shared Compose state, saves a
 * snapshot, then applies events not yet applied. With no active turn it reads one page of recent
 * events. With an active turn it pages from the runner's active cursor up to the last sequence,
 * then follows the live stream, reloading the detail and saving after each pass until the turn
 * ends.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Turn
import app.zenlato.core.protocol.ProtocolException
import app.zenlato.core.runner.EventFollowParams

internal suspend fun syncConversation(
    connection: ReadyServerConnection,
    conversation: Conversation,
    loadingMessage: MutableState<String?>,
    timeline: MutableState<TimelineState>,
    pendingUserText: MutableState<String?>,
    pendingAttachmentNames: MutableState<List<String>>,
    messageCursor: MutableState<String?>,
    activeTurn: MutableState<Turn?>,
    loading: MutableState<Boolean>,
    server: StoredServer,
    appliedSequence: MutableState<Long>,
) {
    loadingMessage.value = "正在读取服务器上的任务记录"
    val detail = connection.client.conversation(conversation.id)
    timeline.value = timeline.value.withHistory(detail.messages)
    pendingUserText.value = null
    pendingAttachmentNames.value = emptyList()
    messageCursor.value = detail.nextCursor
    activeTurn.value = detail.activeTurn
    loading.value = false
    saveSnapshot(conversation, server, timeline, appliedSequence, activeTurn, messageCursor)

    if (!active(activeTurn)) {
        val endSequence = detail.conversation.lastSequence
        // Returns when the conversation has no events or every event up to the last sequence is
        // already applied.
        if (endSequence <= 0L || appliedSequence.value >= endSequence) return
        // Only catch up on the most recent events when no turn is running
        val start = maxOf(appliedSequence.value, endSequence - 300L)
        val page = connection.client.events(conversation.id, start, 300)
        applyEvents(appliedSequence, timeline, conversation, server, activeTurn, messageCursor, page.events)
        return
    }

    var nextSequence = detail.activeEventCursor
        ?: throw ProtocolException("RESPONSE_INVALID", "Runner omitted the active event cursor")
    val endSequence = detail.conversation.lastSequence
    loadingMessage.value = "正在恢复服务器上尚未显示的输出"
    while (nextSequence < endSequence) {
        val page = connection.client.events(conversation.id, nextSequence, 1_000)
        applyEvents(appliedSequence, timeline, conversation, server, activeTurn, messageCursor, page.events)
        // A page whose next sequence does not move past the request would make the loop repeat
        // forever, so it fails instead.
        if (page.nextSequence <= nextSequence) {
            throw ProtocolException("RESPONSE_INVALID", "Runner event replay made no progress")
        }
        nextSequence = page.nextSequence
    }

    while (active(activeTurn)) {
        connection.client.followEvents(
            EventFollowParams(
                conversationId = conversation.id,
                afterSequence = nextSequence,
                timeoutMs = 25_000,
            )
        ).collect { item ->
            // An event item applies its event; a checkpoint moves the cursor on.
            item.event?.let { event ->
                applyEvents(appliedSequence, timeline, conversation, server, activeTurn, messageCursor, listOf(event))
                // maxOf keeps the cursor from moving backward if an event or checkpoint arrives
                // with an older sequence.
                nextSequence = maxOf(nextSequence, event.sequence)
            }
            item.nextSequence?.let { nextSequence = maxOf(nextSequence, it) }
        }
        // After the stream ends, the refreshed active turn decides whether the outer loop follows
        // again.
        val refreshed = connection.client.conversation(conversation.id)
        timeline.value = timeline.value.withHistory(refreshed.messages)
        activeTurn.value = refreshed.activeTurn
        saveSnapshot(conversation, server, timeline, appliedSequence, activeTurn, messageCursor)
    }
}
