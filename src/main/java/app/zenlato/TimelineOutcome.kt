/*
 * A timeline entry reporting an OutcomeKind with a title, optional detail and a retryable flag.
 */
package app.zenlato

data class TimelineOutcome(
    override val key: String,
    override val turnId: String?,
    val kind: OutcomeKind,
    val title: String,
    val detail: String?,
    val retryable: Boolean,
) : TimelineItem
