package app.zenlato

/**
 * A new task is named after the first non-blank line of its prompt, cut to 60 characters.
 */
internal fun taskTitle(prompt: String): String {
    val line = prompt.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
    return if (line.length > 60) line.take(60) + "…" else line
}
