/*
 * Wraps four kinds of timeline entry (message, activity group, notice, outcome) in one sealed row
 * type, so a list can hold them together.
 */
package app.zenlato

sealed interface PresentedRow {
    /**
     * Each row takes its key from the item it wraps, so two items with equal keys yield rows with
     * equal keys.
     */
    val key: String

    data class Message(val message: TimelineMessage) : PresentedRow {
        override val key: String get() = message.key
    }

    data class Activity(val group: PresentedActivityGroup) : PresentedRow {
        override val key: String get() = group.key
    }

    data class Notice(val notice: TimelineNotice) : PresentedRow {
        override val key: String get() = notice.key
    }

    data class Outcome(val outcome: TimelineOutcome) : PresentedRow {
        override val key: String get() = outcome.key
    }
}
