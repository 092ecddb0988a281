package app.zenlato

import app.zenlato.core.model.Event
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal const val DETAIL_LIMIT = 240

internal const val NOTICE_LIMIT = 300

private const val REASONING_LIMIT = 160

// Event types that carry work on a turn.
internal val RESUMED_WORK_EVENTS = setOf(
    "message.assistant.delta",
    "message.assistant.completed",
    "reasoning.summary.delta",
    "tool.started",
    "tool.input.delta",
    "tool.progress",
    "tool.completed",
    "turn.started",
    "turn.completed",
    "turn.failed",
    "turn.cancelled",
    "turn.interrupted",
)

// Display labels for known tool ids.
private val KNOWN_TOOLS = mapOf(
    "bash" to "运行命令",
    "shell" to "运行命令",
    "command_execution" to "运行命令",
    "run_shell_command" to "运行命令",
    "run_command" to "运行命令",
    "read" to "读取文件",
    "read_file" to "读取文件",
    "readfile" to "读取文件",
    "view" to "读取文件",
    "write" to "写入文件",
    "write_file" to "写入文件",
    "writefile" to "写入文件",
    "create_file" to "写入文件",
    "edit" to "修改文件",
    "edit_file" to "修改文件",
    "file_change" to "修改文件",
    "apply_patch" to "修改文件",
    "multiedit" to "修改文件",
    "notebookedit" to "修改文件",
    "str_replace_editor" to "修改文件",
    "grep" to "搜索代码",
    "search" to "搜索代码",
    "search_file_content" to "搜索代码",
    "glob" to "查找文件",
    "list_directory" to "查看目录",
    "ls" to "查看目录",
    "web_search" to "联网检索",
    "websearch" to "联网检索",
    "google_web_search" to "联网检索",
    "web_fetch" to "读取网页",
    "webfetch" to "读取网页",
    "task" to "子任务",
    "agent" to "子任务",
    "todowrite" to "整理任务清单",
    "todoread" to "查看任务清单",
    "save_memory" to "记录长期笔记",
)

private val TOOL_PREFIXES = listOf(
    "mcp" to "外部工具",
    "codex" to "CLI 内置工具",
    "gemini" to "CLI 内置工具",
)

internal fun messageKey(messageId: String): String = "msg:$messageId"

/**
 * A missing toolCallId leaves an empty suffix, so such calls in one turn share a key; a null
 * turnId prints as "null".
 */
internal fun toolKey(event: Event): String =
    "tool:${event.turnId}:${event.data.text("toolCallId").orEmpty()}"

internal fun JsonElement.primitiveText(): String? =
    (this as? JsonPrimitive)?.contentOrNull

/**
 * Groups each run of consecutive activities into one [PresentedActivityGroup].
 * Messages, notices and non-waiting outcomes stay one row each; waiting
 * outcomes are left out.
 */
fun TimelineState.presentedRows(): List<PresentedRow> {
    val rows = ArrayList<PresentedRow>(items.size)
    var buffer: ArrayList<TimelineActivity>? = null
    fun flush() {
        val group = buffer ?: return
        // The buffer is cleared first so the next activity starts a fresh group.
        buffer = null
        if (group.isEmpty()) return
        val first = group.first()
        // The group id comes from its first step's key, e.g. "tool:t1:c9" gives
        // "group:tool:t1:c9".
        rows += PresentedRow.Activity(
            PresentedActivityGroup(
                "group:${first.key}",
                first.turnId,
                group.toList(),
            ),
        )
    }
    for (item in items) {
        when (item) {
            is TimelineActivity -> {
                val group = buffer ?: ArrayList<TimelineActivity>().also { buffer = it }
                group += item
            }
            is TimelineNotice -> {
                flush()
                rows += PresentedRow.Notice(item)
            }
            is TimelineMessage -> {
                flush()
                rows += PresentedRow.Message(item)
            }
            is TimelineOutcome -> {
                flush()
                // Waiting outcomes are dropped but still flush, so activities on either side of
                // one land in separate groups.
                if (item.kind != OutcomeKind.WAITING) {
                    rows += PresentedRow.Outcome(item)
                }
            }
        }
    }
    // Emits a run of activities that ends the list.
    flush()
    return rows
}

/** Summary line for an activity group. */
fun activityGroupSummary(steps: List<TimelineActivity>): String {
    // The latest running step names the whole group; only when none runs is it summarised as done.
    val running = steps.lastOrNull { it.state == ActivityState.RUNNING }
    if (running != null) return activityStepRunningLabel(running)
    val tools = steps.count { it.kind == ActivityKind.TOOL }
    return if (tools == 0) "已完成思考" else "已使用 $tools 个工具"
}

fun activityStepRunningLabel(activity: TimelineActivity): String =
    when (activity.kind) {
        ActivityKind.REASONING -> "正在思考…"
        ActivityKind.TOOL -> "${activity.title}…"
    }

internal fun Map<String, JsonElement>.flag(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonElement.primitiveFlag(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

internal fun Map<String, JsonElement>.number(key: String): Long? =
    (this[key] as? JsonPrimitive)?.longOrNull

internal fun Map<String, JsonElement>.decimal(key: String): Double? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()

/**
 * Collapses whitespace in the reasoning text and keeps only its recent tail.
 */
fun reasoningExcerpt(value: String): String {
    val flat = value.replace(Regex("\\s+"), " ").trim()
    if (flat.length <= REASONING_LIMIT) return flat
    // Keeps the newest text: 500 characters become "…" plus the last 160, 161 in all.
    return "…" + flat.takeLast(REASONING_LIMIT)
}

/**
 * Replaces control characters other than newlines with spaces, trims, and
 * truncates to [limit] characters.
 */
fun boundedText(value: String, limit: Int): String {
    // Only ASCII control characters other than newline become spaces, so tabs and carriage returns
    // flatten while line breaks stay, and trimming runs after the swap. With limit 240, a
    // 300-character text becomes 240 characters plus "…".
    val flat = value.replace(Regex("[\\p{Cntrl}&&[^\n]]"), " ").trim()
    if (flat.length <= limit) return flat
    return flat.take(limit) + "…"
}

/**
 * The wording a tool-call row carries. Known tool ids and prefixes map to a
 * label; any other short name made only of letters, digits, `.`, `_` or `-`
 * is shown as is, and everything else gets a generic label.
 */
fun toolDisplayName(toolName: String?): String {
    // Lookups use the trimmed, lowercased name, while the fallback label keeps the caller's
    // casing.
    val name = toolName?.trim()?.lowercase().orEmpty()
    KNOWN_TOOLS[name]?.let { return it }
    for ((prefix, display) in TOOL_PREFIXES) {
        // Plain prefix match after the exact names, so any id starting with "mcp" gets the
        // external-tool label unless KNOWN_TOOLS lists it.
        if (name.startsWith(prefix)) return display
    }
    val safe = toolName?.trim().orEmpty()
    return when {
        safe.isEmpty() -> "工具调用"
        // Names over 40 characters or holding any other character get the generic label instead of
        // being shown.
        safe.length > 40 || safe.any { !it.isLetterOrDigit() && it != '.' && it != '_' && it != '-' } ->
            "工具调用"
        else -> "工具 $safe"
    }
}

/** The row title while a turn is waiting, named by the reason it waits. */
internal fun waitingTitle(reason: String?): String =
    when (reason) {
        "rate_limit" -> "模型服务限流，正在等待重试"
        "provider" -> "模型服务暂时不可用，正在等待重试"
        "approval" -> "等待你确认操作"
        else -> "正在等待模型服务"
    }

fun failureTitle(code: String?): String =
    when (code) {
        "ENGINE_NOT_READY", "ENGINE_LOGIN_REQUIRED" -> "服务器上的 CLI 未就绪"
        "TURN_START_FAILED" -> "任务未能在服务器上启动"
        "TURN_INTERRUPTED" -> "任务中断"
        "MODEL_NOT_AVAILABLE" -> "所选模型不可用"
        "TURN_EXECUTION_FAILED" -> "任务执行失败"
        "DISK_SPACE_LOW" -> "服务器磁盘空间不足"
        "STORAGE_ERROR" -> "服务器存储出错"
        else -> "任务失败"
    }

/** The primitive at [key] as text, or null. */
internal fun Map<String, JsonElement>.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull
