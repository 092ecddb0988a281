/*
 * Serializable request holding an optional cursor and a limit defaulting to 50.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationListParams(
    val cursor: String? = null,
    val limit: Int = 50,
)
