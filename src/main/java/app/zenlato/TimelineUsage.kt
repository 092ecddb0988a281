/*
 * Token counts and cost with currency, all nullable; it is not a TimelineItem.
 */
package app.zenlato

data class TimelineUsage(
    val inputTokens: Long?,
    val outputTokens: Long?,
    val cost: Double?,
    val currency: String?,
)
