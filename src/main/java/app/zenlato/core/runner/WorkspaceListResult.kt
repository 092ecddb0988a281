/*
 * Serializable list of directories under a path; parentPath may be left out of the input and then
 * decodes as null.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceListResult(
    val path: String,
    val parentPath: String? = null,
    val directories: List<WorkspaceDirectory>,
)
