/*
 * Serializable disk report: availability is required, while the sizes and the warning default to
 * null.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class DiskStatus(
    val available: Boolean,
    val freeBytes: Long? = null,
    val totalBytes: Long? = null,
    val lowSpaceWarning: Boolean? = null,
)
