/*
 * Plain value of task settings; two of its five strings may be null.
 */
package app.zenlato

data class TaskDefaults(
    val engineId: String,
    val modelId: String,
    val reasoningEffort: String?,
    val performanceMode: String?,
    val workingDirectory: String,
)
