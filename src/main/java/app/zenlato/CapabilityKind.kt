/*
 * Declares two capability kinds, REASONING and PERFORMANCE, with no extra state.
 */
package app.zenlato

enum class CapabilityKind { REASONING, PERFORMANCE }
