/*
 * A list block holding its shown marker, unparsed text and nesting level.
 */
package app.zenlato

data class MarkdownListItem(
    val marker: String,
    val text: String,
    val indent: Int
) : MarkdownBlock
