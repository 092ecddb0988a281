package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * COAST Runner release manifest.
 *
 * It binds protocol range, artifact set, and publication metadata,
 * together with the id of the key that signed the release.
 */
@Serializable
data class RunnerReleaseManifest(
    val formatVersion: Int,
    val releaseVersion: String,
    val runnerBuild: String,
    val protocolMin: Int,
    val protocolMax: Int,
    val createdAt: String,
    val signingKeyId: String,
    val artifacts: List<RunnerArtifactMetadata>
)
