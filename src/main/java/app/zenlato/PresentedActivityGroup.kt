/*
 * Groups timeline activity steps under one key; running, failed and summary are recomputed from
 * steps on every read, never cached.
 */
package app.zenlato

data class PresentedActivityGroup(
    val key: String,
    val turnId: String?,
    val steps: List<TimelineActivity>,
) {
    val running: Boolean get() = steps.any { it.state == ActivityState.RUNNING }
    val failed: Boolean get() = steps.any { it.state == ActivityState.FAILED }
    val summary: String get() = activityGroupSummary(steps)
}
