package app.zenlato

/**
 * Consecutive "> " lines without their markers, joined with line breaks.
 */
internal data class MarkdownQuote(
    val text: String,
) : MarkdownBlock
