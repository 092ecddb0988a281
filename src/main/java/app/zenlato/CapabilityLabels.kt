/*
 * Maps capability option ids to short Chinese labels and hints for each capability kind. Label and
 * hint lookups trim and lowercase the id, send a blank id to the shared automatic text, and
 * otherwise read the kind's table. Unknown ids get a fallback label but a null hint.
 */
package app.zenlato

const val CAPABILITY_AUTO_LABEL = "自动"
const val CAPABILITY_AUTO_HINT = "由模型自动决定"

fun capabilityGroupTitle(kind: CapabilityKind): String = when (kind) {
    CapabilityKind.REASONING -> "思考深度"
    CapabilityKind.PERFORMANCE -> "生成速度"
}

fun capabilityGroupHint(kind: CapabilityKind): String = when (kind) {
    CapabilityKind.REASONING -> "越深入越适合复杂任务，但耗时可能更长。"
    CapabilityKind.PERFORMANCE -> "优先速度可能更快，但是否可用由模型决定。"
}

/**
 * The label comes from a blank id first, then the kind table, then the fallback. For example, "
 * High " becomes "high" and finds its reasoning label, while an unknown id named "Turbo" gets the
 * other-option label.
 */
fun capabilityLabel(kind: CapabilityKind, id: String, displayName: String = ""): String {
    val key = id.trim().lowercase()
    if (key in AUTO_IDS) return CAPABILITY_AUTO_LABEL
    val mapped = when (kind) {
        CapabilityKind.REASONING -> REASONING_LABELS[key]
        CapabilityKind.PERFORMANCE -> PERFORMANCE_LABELS[key]
    }
    return mapped ?: capabilityFallbackLabel(id, displayName)
}

/**
 * There is no fallback here, so callers must handle null for any id missing from the kind's table.
 */
fun capabilityHint(kind: CapabilityKind, id: String, displayName: String = ""): String? {
    val key = id.trim().lowercase()
    if (key in AUTO_IDS) return CAPABILITY_AUTO_HINT
    return when (kind) {
        CapabilityKind.REASONING -> REASONING_HINTS[key]
        CapabilityKind.PERFORMANCE -> PERFORMANCE_HINTS[key]
    }
}

/**
 * This is checked against the trimmed id, so any whitespace-only id counts as automatic.
 */
private val AUTO_IDS = setOf("")

private val REASONING_LABELS = mapOf(
    "none" to "关闭",
    "default" to "默认",
    "auto" to "模型自动",
    "minimal" to "最浅",
    "low" to "较浅",
    "medium" to "适中",
    "high" to "较深",
    "xhigh" to "很深",
    "max" to "最深",
    "ultra" to "极致",
    "on" to "开启",
    "off" to "关闭",
    "enabled" to "开启",
    "disabled" to "关闭",
)

private val REASONING_HINTS = mapOf(
    "none" to "不额外使用推理",
    "default" to "使用 CLI 的默认深度",
    "auto" to "由模型选择思考深度",
    "minimal" to "推理最少，通常最快",
    "low" to "推理较少",
    "medium" to "平衡推理与速度",
    "high" to "推理较多，更适合复杂任务",
    "xhigh" to "推理很多",
    "max" to "推理最充分，通常最慢",
    "ultra" to "最高推理强度，并允许自动任务委派",
    "on" to "启用模型思考",
    "off" to "不启用模型思考",
    "enabled" to "启用模型思考",
    "disabled" to "不启用模型思考",
)

/**
 * Lookup does not strip hyphens, so both spellings need their own key.
 */
private val PERFORMANCE_LABELS = mapOf(
    "none" to "关闭",
    "default" to "默认",
    "auto" to "模型自动",
    "fast" to "加速",
    "turbo" to "极速",
    "priority" to "优先",
    "flex" to "灵活",
    "standard" to "标准",
    "normal" to "常规",
    "burst" to "突发",
    "highspeed" to "高速",
    "high-speed" to "高速",
)

private val PERFORMANCE_HINTS = mapOf(
    "none" to "不启用额外加速",
    "default" to "使用 CLI 的默认速度",
    "auto" to "由模型选择生成速度",
    "fast" to "偏向更快返回",
    "turbo" to "在快速之上进一步提速",
    "priority" to "优先级更高的通道",
    "flex" to "由服务按负载灵活调度",
    "standard" to "默认速度",
    "normal" to "常规速度",
    "burst" to "短时使用更高速度",
    "highspeed" to "使用高速生成",
    "high-speed" to "使用高速生成",
)

// A short display name containing CJK characters and no control characters is shown as-is.
private fun capabilityFallbackLabel(id: String, displayName: String): String {
    val name = displayName.trim()
    return when {
        // Only U+4E00–U+9FFF counts as CJK, so a four-character Chinese name passes and an
        // all-English one never does.
        name.isNotEmpty() && name.length <= 8 && name.any { it.code in 0x4E00..0x9FFF } && name.none { it.isISOControl() } -> name
        // This is reached only when the display name is rejected.
        id.isBlank() -> "自定义"
        else -> "其他选项"
    }
}
