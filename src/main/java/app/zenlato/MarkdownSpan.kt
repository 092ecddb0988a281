package app.zenlato

// One run of uniformly styled text.
data class MarkdownSpan(
    val text: String,
    val code: Boolean = false,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val strike: Boolean = false
)
