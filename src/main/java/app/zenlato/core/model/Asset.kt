/*
 * Serializable record describing one file by its id, name, media type, size and creation time.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val id: String,
    val fileName: String,
    val mediaType: String,
    val size: Long,
    val sha256: String,
    val createdAt: String
)
