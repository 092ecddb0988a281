package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * Every field is required when decoding, since none has a default. isLink marks a symbolic link.
 */
@Serializable
data class WorkspaceDirectory(
    val name: String,
    val path: String,
    val isLink: Boolean,
)
