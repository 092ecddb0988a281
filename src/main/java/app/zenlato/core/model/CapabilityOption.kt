/*
 * Serializable selectable option whose description and costHint default to null, so decoded input
 * may omit them.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityOption(
    val id: String,
    val displayName: String,
    val description: String? = null,
    val costHint: String? = null
)
