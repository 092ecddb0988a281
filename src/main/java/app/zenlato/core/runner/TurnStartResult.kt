/*
 * Serializable pair of a Turn and its firstSequence; both fields are required when decoding.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Turn
import kotlinx.serialization.Serializable

@Serializable
data class TurnStartResult(
    val turn: Turn,
    val firstSequence: Long,
)
