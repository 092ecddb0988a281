/*
 * Common sealed type for parsed Markdown blocks, so a when over its implementations can be
 * exhaustive.
 */
package app.zenlato

sealed interface MarkdownBlock
