/*
 * Immutable display descriptor returned by the status label functions.
 */
package app.zenlato

data class TaskStatusLabel(
    val label: String,
    val symbol: String,
    val tone: TaskTone,
    val active: Boolean,
)
