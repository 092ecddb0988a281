/*
 * Groups a conversation id, turn input, selection and working directory into one serializable
 * value.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class TurnStartParams(
    val conversationId: String,
    val input: TurnInput,
    val selection: TurnSelection,
    val workingDirectory: String,
)
