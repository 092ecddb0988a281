/*
 * Holds runner artifact bytes together with their release version, runner build and metadata.
 */
package app.zenlato.core.runner

data class VerifiedRunnerArtifact(
    val releaseVersion: String,
    val runnerBuild: String,
    val metadata: RunnerArtifactMetadata,
    val bytes: ByteArray,
)
