/*
 * Holds one engine's identity, executable, version, status, model capabilities and features as a
 * serializable value.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

/**
 * Only statusMessage and detectedAt may be missing from decoded input, since only they have
 * defaults.
 */
@Serializable
data class Engine(
    val id: String,
    val displayName: String,
    val executable: String,
    val version: String,
    val status: String,
    val statusMessage: String? = null,
    val models: List<ModelCapability>,
    val features: EngineFeatures,
    val detectedAt: String? = null
)
