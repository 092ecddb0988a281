/*
 * Enumerates four states: waiting, failed, cancelled and interrupted.
 */
package app.zenlato

enum class OutcomeKind {
    WAITING,
    FAILED,
    CANCELLED,
    INTERRUPTED,
}
