/*
 * Serializable parameters that carry a single workspace path, which may be null.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class WorkspacePathParams(
    val path: String?,
)
