/*
 * Tracks whether an activity is still running, has succeeded or has failed.
 */
package app.zenlato

enum class ActivityState {
    RUNNING,
    SUCCEEDED,
    FAILED,
}
