/*
 * Markdown block holding code text, an optional language, and a closed flag, with value equality
 * over all three.
 */
package app.zenlato

internal data class MarkdownCodeBlock(
  val language: String?,
  val code: String,
  val closed: Boolean,
) : MarkdownBlock
