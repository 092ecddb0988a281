/*
 * Serializable parameters for creating a conversation: its title, engine and model ids, and a
 * working directory.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class ConversationCreateParams(
    val title: String,
    val engineId: String,
    val modelId: String,
    val workingDirectory: String,
)
