/*
 * Describes one model's identity, availability, source, selectable options and supported input and
 * output modalities.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

/**
 * The plugin generates a serializer that uses property names as keys, so CapabilityOption must be
 * serializable too.
 */
@Serializable
data class ModelCapability(
    val id: String,
    val displayName: String,
    val availability: String,
    val source: String,
    val reasoningEfforts: List<CapabilityOption>,
    val performanceModes: List<CapabilityOption>,
    val inputModalities: List<String>,
    val outputModalities: List<String>,
)
