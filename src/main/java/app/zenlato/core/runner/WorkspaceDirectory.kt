package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * Both fields are required when decoding, since neither has a default.
 */
@Serializable
data class WorkspaceDirectory(
    val name: String,
    val path: String,
)
