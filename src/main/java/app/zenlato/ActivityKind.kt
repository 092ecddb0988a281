/*
 * Classifies an activity as either a reasoning step or a tool step.
 */
package app.zenlato

enum class ActivityKind {
    REASONING,
    TOOL,
}
