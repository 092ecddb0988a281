/*
 * Serializable wrapper around one WorkspaceDirectory, which is required when decoding.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceCreateResult(
    val directory: WorkspaceDirectory,
)
