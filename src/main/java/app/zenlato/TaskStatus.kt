/*
 * Maps server status strings to Chinese labels, symbols, tones and an active flag, gives known
 * engines display names, and formats timestamps as relative ages. Turn statuses use a wider
 * vocabulary than task statuses. Unrecognised statuses get a neutral inactive "unknown" label.
 */
package app.zenlato

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun taskStatusLabel(status: String?): TaskStatusLabel = when (status) {
    "running" -> TaskStatusLabel("进行中", "▶", TaskTone.ACTIVE, true)
    "waiting_approval" -> TaskStatusLabel("等待你确认", "?", TaskTone.ATTENTION, true)
    "queued" -> TaskStatusLabel("排队中", "•••", TaskTone.ACTIVE, true)
    "idle" -> TaskStatusLabel("已完成", "✓", TaskTone.NEUTRAL, false)
    "interrupted" -> TaskStatusLabel("已中断", "!", TaskTone.ATTENTION, false)
    "error" -> TaskStatusLabel("失败", "✕", TaskTone.FAILURE, false)
    else -> TaskStatusLabel("未知状态", "•", TaskTone.NEUTRAL, false)
}

fun turnStatusLabel(status: String?): TaskStatusLabel = when (status) {
    "starting", "running" -> TaskStatusLabel("进行中", "▶", TaskTone.ACTIVE, true)
    "waiting_approval" -> TaskStatusLabel("等待你确认", "?", TaskTone.ATTENTION, true)
    "queued", "created" -> TaskStatusLabel("排队中", "•••", TaskTone.ACTIVE, true)
    "completed" -> TaskStatusLabel("已完成", "✓", TaskTone.NEUTRAL, false)
    "interrupted" -> TaskStatusLabel("已中断", "!", TaskTone.ATTENTION, false)
    "cancelled" -> TaskStatusLabel("已停止", "■", TaskTone.NEUTRAL, false)
    "failed" -> TaskStatusLabel("失败", "✕", TaskTone.FAILURE, false)
    else -> TaskStatusLabel("未知状态", "•", TaskTone.NEUTRAL, false)
}

private val FINAL_TURN_STATUSES = setOf("completed", "failed", "cancelled", "interrupted")

/**
 * Any non-null status outside the final set counts as active, including unrecognised strings, so
 * "foo" is active here even though turnStatusLabel marks it inactive.
 */
fun isActiveTurnStatus(status: String?): Boolean = status != null && status !in FINAL_TURN_STATUSES

fun friendlyEngineName(engineId: String): String = when (engineId) {
    "claude" -> "Claude Code"
    "gemini" -> "Gemini CLI"
    "kimi" -> "Kimi Code"
    "qwen" -> "Qwen Code"
    "codex" -> "Codex CLI"
    "grok" -> "Grok CLI"
    "fake" -> "测试 CLI"
    else -> engineId
}

fun relativeTimeLabel(
    timestamp: String,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Input that is not an ISO-8601 instant is returned unchanged.
    val instant = runCatching { Instant.parse(timestamp) }.getOrNull() ?: return timestamp
    // Timestamps in the future give a negative age, which falls into the "just now" branch.
    val ageMillis = nowMillis - instant.toEpochMilli()
    return when {
        ageMillis < 60_000 -> "刚刚"
        ageMillis < 60 * 60_000 -> "${ageMillis / 60_000} 分钟前"
        // Integer division floors, so 7,140,000 ms (119 minutes) shows as 1 hour.
        ageMillis < 24 * 60 * 60_000 -> "${ageMillis / (60 * 60_000)} 小时前"
        // Ages of a week or more show the month and day in the given zone, such as "3月5日".
        ageMillis < 7 * 24 * 60 * 60_000 -> "${ageMillis / (24 * 60 * 60_000)} 天前"
        else -> DAY_FORMAT.withZone(zone).format(instant)
    }
}

private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日")
