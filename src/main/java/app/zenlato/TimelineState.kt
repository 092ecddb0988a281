/*
 * Reduces a conversation's persisted message history and its stream of typed events into one
 * ordered list of display items, plus the most recent token usage. Every operation returns a new
 * state through copy, and items are found by their string key, so a repeated event replaces its
 * item rather than adding another. withHistory merges messages that come from history. withEvent
 * sends each event through reduce to the private upsert and finish helpers, then removes the
 * turn's waiting outcome where the event type calls for it. The query helpers only read the list.
 */
package app.zenlato

import app.zenlato.core.model.Event
import app.zenlato.core.model.Message
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The order of items is the display order. Lookups use indexOfFirst on the key, so when keys
 * repeat, only the first item with a given key is ever updated.
 */
data class TimelineState(
    val items: List<TimelineItem> = emptyList(),
    val usage: TimelineUsage? = null,
) {
    /**
     * Each history message replaces the item with its key in place, or is inserted just after the
     * last message that was matched or inserted. This keeps history messages in their given order
     * around items that already exist. For example, items [A, X] merged with messages [A', B] give
     * [A', B, X]. A leading message that has no match goes to index 0.
     */
    fun withHistory(messages: List<Message>): TimelineState {
        // Returns the same instance, so callers can compare states by identity.
        if (messages.isEmpty()) return this
        val merged = items.toMutableList()
        var insertAt = 0
        messages.forEach { message ->
            val key = messageKey(message.id)
            val existing = merged.indexOfFirst { it.key == key }
            // authoritative = true marks the text as final, so upsertMessage ignores later deltas
            // for this key. Only the status "failed" marks a message as incomplete.
            val item = TimelineMessage(
                key = key,
                turnId = message.turnId,
                messageId = message.id,
                role = message.role,
                text = message.content,
                markdown = message.contentFormat == "markdown",
                streaming = message.status == "streaming",
                incomplete = message.status == "failed",
                authoritative = true,
                assets = message.assets,
            )
            if (existing >= 0) {
                merged[existing] = item
                insertAt = existing + 1
            } else {
                merged.add(insertAt, item)
                insertAt += 1
            }
        }
        return copy(items = merged)
    }

    /**
     * Events are applied in list order, and the result depends on that order. For example, a delta
     * that arrives after its completion event is dropped.
     */
    fun withEvents(events: List<Event>): TimelineState = events.fold(this) { state, event -> state.withEvent(event) }

    fun withEvent(event: Event): TimelineState {
        // Events that have no text "type" field leave the state unchanged.
        val type = event.data.text("type") ?: return this
        val next = reduce(type, event)
        // For types in RESUMED_WORK_EVENTS, the turn's "waiting:" outcome is removed after the
        // event has been reduced.
        return if (type in RESUMED_WORK_EVENTS) next.clearWaiting(event.turnId) else next
    }

    /**
     * Unknown types and "turn.started" return this unchanged. Assistant deltas append to the text,
     * while completion replaces it. "turn.usage" overwrites the whole usage with the latest values
     * and does not add them up. Notices are keyed by event id, so a replayed notice is ignored.
     * Cancelled, interrupted and failed turns all end streaming as incomplete and put a single
     * "outcome:<turn>" item.
     */
    private fun reduce(type: String, event: Event): TimelineState = when (type) {
        "turn.started" -> this
        "message.assistant.delta" -> upsertMessage(
            event = event,
            role = "assistant",
            text = event.data.text("delta").orEmpty(),
            markdown = true,
            streaming = true,
            incomplete = false,
            append = true,
        ).finishReasoning(event.turnId)

        "message.assistant.completed" -> upsertMessage(
            event = event,
            role = "assistant",
            text = event.data.text("content").orEmpty(),
            markdown = event.data.text("contentFormat") != "plain",
            streaming = false,
            incomplete = false,
            append = false,
        ).finishReasoning(event.turnId)

        "reasoning.summary.delta" -> upsertActivity(
            key = "reason:${event.turnId}:${event.data.text("summaryId") ?: ""}",
            turnId = event.turnId,
            kind = ActivityKind.REASONING,
            title = "正在思考",
            state = ActivityState.RUNNING,
        ) { previous -> reasoningExcerpt(previous.orEmpty() + event.data.text("delta").orEmpty()) }

        "tool.started" -> upsertActivity(
            key = toolKey(event),
            turnId = event.turnId,
            kind = ActivityKind.TOOL,
            title = toolDisplayName(event.data.text("toolName")),
            state = ActivityState.RUNNING,
        ) { it }

        "tool.progress" -> upsertActivity(
            key = toolKey(event),
            turnId = event.turnId,
            kind = ActivityKind.TOOL,
            title = null,
            state = ActivityState.RUNNING,
        ) { it }

        "tool.completed" -> upsertActivity(
            key = toolKey(event),
            turnId = event.turnId,
            kind = ActivityKind.TOOL,
            title = null,
            state = if (event.data.flag("isError") == true) ActivityState.FAILED else ActivityState.SUCCEEDED,
        ) { it }

        "message.user" -> upsertMessage(
            event = event,
            role = "user",
            text = event.data.text("content").orEmpty(),
            markdown = event.data.text("contentFormat") == "markdown",
            streaming = false,
            incomplete = false,
            append = false,
        )

        "turn.completed" -> finishRunningActivities(event.turnId, ActivityState.SUCCEEDED)
            .finishStreaming(event.turnId, false)

        "turn.cancelled" -> finishRunningActivities(event.turnId, ActivityState.SUCCEEDED)
            .finishStreaming(event.turnId, true)
            .upsertOutcome(
                key = "outcome:${event.turnId}",
                turnId = event.turnId,
                kind = OutcomeKind.CANCELLED,
                title = "已停止",
                detail = "任务在完成前被停止，上面是已经产生的输出。",
                retryable = true,
            )

        "turn.failed" -> {
            // A primitive value for error, including JSON null, gives no code, message or
            // retryable flag. The title then comes from failureTitle(null), and retryable defaults
            // to true.
            val error = event.data["error"]?.let { if (it is JsonPrimitive) null else it.jsonObject }
            val code = error?.get("code")?.primitiveText()
            val message = error?.get("message")?.primitiveText()
            // Running tool activities become FAILED, but reasoning activities still end as
            // SUCCEEDED; see finishRunningActivities.
            finishRunningActivities(event.turnId, ActivityState.FAILED)
                .finishStreaming(event.turnId, true)
                .upsertOutcome(
                    key = "outcome:${event.turnId}",
                    turnId = event.turnId,
                    kind = OutcomeKind.FAILED,
                    title = failureTitle(code),
                    detail = message?.let { boundedText(it, DETAIL_LIMIT) },
                    retryable = error?.get("retryable")?.primitiveFlag() ?: true,
                )
        }

        "turn.interrupted" -> finishRunningActivities(event.turnId, ActivityState.FAILED)
            .finishStreaming(event.turnId, true)
            .upsertOutcome(
                key = "outcome:${event.turnId}",
                turnId = event.turnId,
                kind = OutcomeKind.INTERRUPTED,
                title = "任务中断",
                detail = "服务器上的任务进程已不在运行，上面是已经保存的输出。",
                retryable = true,
            )

        "turn.waiting" -> upsertOutcome(
            key = "waiting:${event.turnId}",
            turnId = event.turnId,
            kind = OutcomeKind.WAITING,
            title = waitingTitle(event.data.text("reason")),
            detail = null,
            retryable = false,
        )

        "turn.usage" -> copy(
            usage = TimelineUsage(
                inputTokens = event.data.number("inputTokens"),
                outputTokens = event.data.number("outputTokens"),
                cost = event.data.decimal("cost"),
                currency = event.data.text("currency"),
            ),
        )

        "system.notice" -> appendUnique(
            TimelineNotice(
                key = "notice:${event.id}",
                turnId = event.turnId,
                level = event.data.text("level") ?: "info",
                message = boundedText(event.data.text("message").orEmpty(), NOTICE_LIMIT),
            ),
        )

        else -> this
    }

    /**
     * User messages and empty assistant messages do not count. Any activity, notice or outcome
     * counts, including a waiting outcome. A null turnId matches items whose turnId is null.
     */
    fun hasConcreteActivity(turnId: String?): Boolean = items.any { item ->
        item.turnId == turnId && when (item) {
            is TimelineMessage -> item.role == "assistant" && item.text.isNotEmpty()
            is TimelineActivity -> true
            is TimelineNotice -> true
            is TimelineOutcome -> true
        }
    }

    /**
     * Returns the last outcome of any kind except WAITING, so cancelled and interrupted outcomes
     * are returned as well as failed ones.
     */
    fun lastFailedOutcome(): TimelineOutcome? = items.filterIsInstance<TimelineOutcome>().lastOrNull { it.kind != OutcomeKind.WAITING }

    /**
     * Returns the text of the last user message for the turn, or null when the turn has none.
     */
    fun userTextOfTurn(turnId: String?): String? =
        items.filterIsInstance<TimelineMessage>().lastOrNull { it.turnId == turnId && it.role == "user" }?.text

    private fun upsertMessage(
        event: Event,
        role: String,
        text: String,
        markdown: Boolean,
        streaming: Boolean,
        incomplete: Boolean,
        append: Boolean,
    ): TimelineState {
        // Message events that have no "messageId" are ignored.
        val messageId = event.data.text("messageId") ?: return this
        val key = messageKey(messageId)
        val merged = items.toMutableList()
        val index = merged.indexOfFirst { it.key == key }
        val previous = merged.getOrNull(index) as? TimelineMessage
        // A delta is dropped once its message came from history or is no longer streaming. For
        // example, after completion gives "Hi", a late delta " there" does not change the text.
        if (append && previous != null && (previous.authoritative || !previous.streaming)) return this
        // The turn, the authoritative flag and the assets are kept from the previous item. On
        // append, an incomplete flag that was set earlier stays set.
        val item = TimelineMessage(
            key = key,
            turnId = event.turnId ?: previous?.turnId,
            messageId = messageId,
            role = role,
            text = if (append) (previous?.text.orEmpty()) + text else text,
            markdown = markdown,
            streaming = streaming,
            incomplete = incomplete || (append && previous?.incomplete == true),
            authoritative = previous?.authoritative ?: false,
            assets = previous?.assets ?: emptyList(),
        )
        // A new message goes at the end of the list. Only activities are anchored before the
        // assistant's reply.
        if (index >= 0) merged[index] = item else merged.add(item)
        return copy(items = merged)
    }

    /**
     * detail receives the previous detail, so a reasoning item builds its excerpt from all deltas
     * so far. A null title keeps the earlier title, or falls back to toolDisplayName(null) for a
     * new item.
     */
    private fun upsertActivity(
        key: String,
        turnId: String?,
        kind: ActivityKind,
        title: String?,
        state: ActivityState,
        detail: (String?) -> String?,
    ): TimelineState {
        val merged = items.toMutableList()
        val index = merged.indexOfFirst { it.key == key }
        val previous = merged.getOrNull(index) as? TimelineActivity
        val item = TimelineActivity(
            key = key,
            turnId = turnId ?: previous?.turnId,
            kind = kind,
            title = title ?: previous?.title ?: toolDisplayName(null),
            detail = detail(previous?.detail),
            state = state,
        )
        // Updating an activity that already exists keeps its position in the list.
        if (index >= 0) {
            merged[index] = item
            return copy(items = merged)
        }
        // 新活动插到本回合第一条助手消息之前；找不到这条消息时追加到末尾。
        val anchor = merged.indexOfFirst {
            // Activities whose turnId is null never find an anchor, so they are always appended at
            // the end.
            it is TimelineMessage && it.turnId != null && it.turnId == turnId && it.role == "assistant"
        }
        if (anchor >= 0) {
            merged.add(anchor, item)
        } else {
            merged.add(item)
        }
        return copy(items = merged)
    }

    /**
     * A second outcome with the same key, such as a repeated failure, replaces the first one in
     * place.
     */
    private fun upsertOutcome(key: String, turnId: String?, kind: OutcomeKind, title: String, detail: String?, retryable: Boolean): TimelineState {
        val item = TimelineOutcome(key, turnId, kind, title, detail, retryable)
        val merged = items.toMutableList()
        val index = merged.indexOfFirst { it.key == key }
        if (index >= 0) merged[index] = item else merged.add(item)
        return copy(items = merged)
    }

    /**
     * Returns the same instance when no waiting item exists for the turn.
     */
    private fun clearWaiting(turnId: String?): TimelineState {
        val key = "waiting:$turnId"
        if (items.none { it.key == key }) return this
        return copy(items = items.filterNot { it.key == key })
    }

    /**
     * The first item with a key wins, and later duplicates are dropped.
     */
    private fun appendUnique(item: TimelineItem): TimelineState {
        if (items.any { it.key == item.key }) return this
        return copy(items = items + item)
    }

    /**
     * Only streaming assistant messages of the turn are changed. Messages that already finished
     * keep their own incomplete flag.
     */
    private fun finishStreaming(turnId: String?, incomplete: Boolean): TimelineState = copy(
        items = items.map { item ->
            if (item is TimelineMessage && item.turnId == turnId && item.role == "assistant" && item.streaming) {
                item.copy(streaming = false, incomplete = incomplete)
            } else {
                item
            }
        },
    )

    /**
     * Called on every assistant delta and completion, so reasoning ends as soon as the reply
     * starts.
     */
    private fun finishReasoning(turnId: String?): TimelineState = copy(
        items = items.map { item ->
            if (item is TimelineActivity && item.kind == ActivityKind.REASONING && item.turnId == turnId && item.state == ActivityState.RUNNING) {
                item.copy(state = ActivityState.SUCCEEDED)
            } else {
                item
            }
        },
    )

    private fun finishRunningActivities(turnId: String?, state: ActivityState): TimelineState = copy(
        items = items.map { item ->
            if (item is TimelineActivity && item.turnId == turnId && item.state == ActivityState.RUNNING) {
                // Reasoning always ends as SUCCEEDED, whatever state the turn ends with.
                item.copy(state = if (item.kind == ActivityKind.REASONING) ActivityState.SUCCEEDED else state)
            } else {
                item
            }
        },
    )
}
