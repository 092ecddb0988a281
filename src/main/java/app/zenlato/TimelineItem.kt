package app.zenlato

/** One item of a task timeline. */
sealed interface TimelineItem {
    /**
     * Group ids are built from the key of a group's first activity.
     */
    val key: String
    val turnId: String?
}
