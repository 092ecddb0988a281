package app.zenlato

/** Work happened: a step the engine spent thinking or using a tool. */
data class TimelineActivity(
    override val key: String,
    override val turnId: String?,
    val kind: ActivityKind,
    val title: String,
    val detail: String?,
    val state: ActivityState,
) : TimelineItem
