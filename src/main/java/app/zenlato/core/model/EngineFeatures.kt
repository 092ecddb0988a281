/*
 * Five serializable capability flags; none has a default, so decoding needs each.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EngineFeatures(
    val streaming: Boolean,
    val resume: Boolean,
    val images: Boolean,
    val interactiveApproval: Boolean,
    val structuredOutput: Boolean,
)
