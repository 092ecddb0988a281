/*
 * Markdown heading block pairing a numeric level with its text, with equality comparing both.
 */
package app.zenlato

internal data class MarkdownHeading(
  val level: Int,
  val text: String,
) : MarkdownBlock
