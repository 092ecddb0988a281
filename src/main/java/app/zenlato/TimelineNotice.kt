/*
 * A timeline entry carrying a notice message tagged with a level string.
 */
package app.zenlato

data class TimelineNotice(
    override val key: String,
    override val turnId: String?,
    val level: String,
    val message: String,
) : TimelineItem
