/*
 * Divider block, a data object because it carries no content, so one shared instance serves every
 * divider.
 */
package app.zenlato

internal data object MarkdownDivider : MarkdownBlock
