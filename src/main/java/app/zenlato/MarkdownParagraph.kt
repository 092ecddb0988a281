package app.zenlato

/**
 * Consecutive plain lines joined with line breaks; inline markdown is parsed when shown.
 */
internal data class MarkdownParagraph(
    val text: String,
) : MarkdownBlock
